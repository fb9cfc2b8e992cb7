package es.caldevel.controlacceso.util;

import android.util.Base64;

import es.caldevel.controlacceso.data.BarcodeData;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * UTILIDAD PARA PARSEAR EL CODIGO DE BARRAS ASOCIADO A UN TICKET O A UN VOUCHER,
 *      DE 16 CARACTERES:
 *              RRR          => acrónimo del recinto
 *              12 caracteres=> base64 (URL safe) de 9 bytes:
 *                              3 bytes fecha de la sesión, 4 bytes idVenta,
 *                              12 bits número de secuencia, bit alto del último byte => esEntrada
 *              C            => checksum XOR de los datos anteriores (un hexadecimal)
 */
public class BarcodeUtil {
    private BarcodeUtil() {}

    private static final long MINIMA_FECHA_MILLISEGUNDOS = 1400000000000L;

    // error maximo en la fecha (2^15 ms)
    private static final long MAX_ERROR_FECHA=((long)1)<<15;

    // error medio en la fecha (2^14 ms)
    private static final long MEDIA_ERROR_FECHA=((long)1)<<14;

    // desplazamiento en bits para convertir la fecha codificada a milisegundos
    private static final int DIVISOR_FECHA = 15;

    /**
     * calcula el checksum del código de barras
     *
     * @param acronimoRecinto
     * @param codigo
     * @return
     * @throws Exception
     */
    private static char calculaChecksumCodigoBarras(String acronimoRecinto, byte []codigo) throws Exception{
        // Needs exactly 3 venue characters and 9 decoded bytes, since the XOR below indexes those
        // positions directly.
        if(acronimoRecinto==null
                || acronimoRecinto.length()!=3
                || codigo==null
                || codigo.length!=9) {
            throw new Exception("[calculaChecksumCodigoBarras] error en los datos indicados: "+acronimoRecinto+" - "+((codigo==null)?"null":Integer.toString(codigo.length)));
        }
        byte []acr=acronimoRecinto.getBytes("ISO-8859-1");
        // XOR of every nibble gives 0..15; the venue bytes use masks 0xE and 0xD on the second and
        // third characters, so changing a mask changes every checksum.
        int byteChecksum = (
                ((codigo[0] >>> 4) & 0xF) ^ (codigo[0] & 0xF) ^
                        ((codigo[1] >>> 4) & 0xF) ^ (codigo[1] & 0xF) ^
                        ((codigo[2] >>> 4) & 0xF) ^ (codigo[2] & 0xF) ^
                        ((codigo[3] >>> 4) & 0xF) ^ (codigo[3] & 0xF) ^
                        ((codigo[4] >>> 4) & 0xF) ^ (codigo[4] & 0xF) ^
                        ((codigo[5] >>> 4) & 0xF) ^ (codigo[5] & 0xF) ^
                        ((codigo[6] >>> 4) & 0xF) ^ (codigo[6] & 0xF) ^
                        ((codigo[7] >>> 4) & 0xF) ^ (codigo[7] & 0xF) ^
                        ((codigo[8] >>> 4) & 0xF) ^ (codigo[8] & 0xF) ^
                        ((acr[0] >>> 4) & 0xF) ^ (acr[0] & 0xF) ^
                        ((acr[1] >>> 4) & 0xE) ^ (acr[1] & 0xE) ^
                        ((acr[2] >>> 4) & 0xD) ^ (acr[2] & 0xD)
        );
        // Maps 0..15 to '0'..'9','A'..'F'; a lowercase checksum character never matches.
        return (byteChecksum < 10) ? (char) (byteChecksum + '0') : (char) (byteChecksum + 'A' - 10);
    }

    /**
     * Result is written into barcodeData: 0 means parsed, 1 means bad length, bad base64 size, bad
     * checksum or any exception; a null argument is left untouched.
     */
    public static void parseBarcode(BarcodeData barcodeData) {

        if(barcodeData == null) {
            return;
        }
        String code=barcodeData.getBarcode();

        // si no tiene alguna de estas características se devuelve un código de error
        if(code==null
                || code.length()!=16
        ) {
            barcodeData.setValidationResult(BarcodeData.BARCODE_RESULT_WRONG_FORMAT);
        }
        else {
            String codigoRecinto = null;
            String base64 = null;
            char chkSum;

            // recinto (RRR)
            codigoRecinto = code.substring(0,3);
            // datos en base64
            base64 = code.substring(3, 15);
            // checksum(C)
            chkSum = code.charAt(15);
            char parsedCheckSum;
            try{
                // 12 base64 characters decode to exactly 9 bytes; URL_SAFE means '-' and '_' replace
                // '+' and '/'.
                byte[] tmpBytes = Base64.decode(base64, Base64.URL_SAFE);
                if(tmpBytes == null || tmpBytes.length != 9) {
                    barcodeData.setValidationResult(BarcodeData.BARCODE_RESULT_WRONG_FORMAT);
                } else if ((chkSum != (parsedCheckSum=calculaChecksumCodigoBarras(codigoRecinto,tmpBytes)))) {
                    // ERROR => checksum erroneo
                    barcodeData.setValidationResult(BarcodeData.BARCODE_RESULT_WRONG_FORMAT);
                }
                else {
                    // Correcto: se rellena el objeto barcodeData
                    // fecha de la sesion
                    long fecha = (((long) tmpBytes[0] & 0xff) << 16 | ((long) tmpBytes[1] & 0xff) << 8 | (long) tmpBytes[2] & 0xff);

                    // parsea fecha
                    Date fechaSesion = getDateFromBarcode(fecha);

                    // se descifra idVenta
                    Integer idVenta = (
                            ((int)tmpBytes[3] & 0xff) << 24 | ((int)tmpBytes[4] & 0xff) << 16 |
                            ((int)tmpBytes[5] & 0xff) << 8  | (int)tmpBytes[6] & 0xff
                    );
                    // se descifra nSeq
                    Integer nSeq = (((int)tmpBytes[8]&0x0f) << 8 | (int)tmpBytes[7] &0xff);

                    // esEntrada: bit más alto del último byte
                    Boolean b = (((((int)tmpBytes[8] & 0xff)>>>7)==0)?Boolean.FALSE:Boolean.TRUE);

                    barcodeData.setVenue(codigoRecinto);
                    barcodeData.setSessionDate(fechaSesion);
                    barcodeData.setIdVenta(idVenta);
                    barcodeData.setnSeq(nSeq);
                    barcodeData.setEsEntrada(b);
                    barcodeData.setValidationResult(BarcodeData.BARCODE_RESULT_VALID);
                }
            } catch (Exception ex) {
                // ERROR => se imposible hacer el chequeo
                barcodeData.setValidationResult(BarcodeData.BARCODE_RESULT_WRONG_FORMAT);
            }
        }
    };


    /**
     * calcula la fecha de una sesión a partir de su código
     *
     * @param barcodeDate fecha codificada en el código de barras
     * @return Date redondeada al minuto
     */
    private static Date getDateFromBarcode(long barcodeDate) {
        // multiplica por 2^15 y le suma la fecha mínima y el error medio
        long date2 = MINIMA_FECHA_MILLISEGUNDOS+(barcodeDate<<DIVISOR_FECHA)+MEDIA_ERROR_FECHA;
        // The date is built in the device's default time zone, which affects only the minute
        // rounding.
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(date2);
        cal.set(Calendar.MILLISECOND,0);
        int segundos = cal.get(Calendar.SECOND);
        cal.set(Calendar.SECOND, 0);
        // Rounds to the nearest minute: 30 seconds or fewer round down, 31 and above round up.
        if (segundos > 30) {
            cal.add(Calendar.MINUTE, 1);
        }
        return cal.getTime();
    }
};
