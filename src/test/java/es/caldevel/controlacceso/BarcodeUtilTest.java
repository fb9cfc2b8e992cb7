/*
 * Checks BarcodeUtil.parseBarcode on codes built by TestSupport.code. A well-formed ticket or
 * voucher must give result 0 and return its venue, session, sale id, sequence and ticket flag.
 * Each malformed variant must give result 1.
 */
package es.caldevel.controlacceso;

import es.caldevel.controlacceso.data.BarcodeData;
import es.caldevel.controlacceso.util.BarcodeUtil;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BarcodeUtilTest {

    /**
     * parseBarcode fills the given BarcodeData in place, so the helper returns the same object it
     * created.
     */
    private static BarcodeData parse(String code) {
        BarcodeData data = new BarcodeData(code);
        BarcodeUtil.parseBarcode(data);
        return data;
    }

    @Test
    public void validCodeGivesVenueSessionSaleSequenceAndType() {
        Date session = new GregorianCalendar(2026, 11, 20, 21, 30).getTime();
        BarcodeData ticket = parse(TestSupport.code("TEA", session, 0x12345678, 0xABC, true));
        assertEquals(Integer.valueOf(0), ticket.getValidationResult());
        assertEquals("TEA", ticket.getVenue());
        assertEquals(session, ticket.getSessionDate());
        assertEquals(Integer.valueOf(0x12345678), ticket.getIdVenta());
        assertEquals(Integer.valueOf(0xABC), ticket.getnSeq());
        assertEquals(Boolean.TRUE, ticket.getEsEntrada());

        // A voucher, built with the ticket flag false, also parses as valid and keeps that flag as
        // FALSE.
        BarcodeData voucher = parse(TestSupport.code("XYZ", session, 7, 1, false));
        assertEquals(Integer.valueOf(0), voucher.getValidationResult());
        assertEquals(Boolean.FALSE, voucher.getEsEntrada());
    }

    @Test
    public void wrongLengthOrChecksumGivesWrongFormat() {
        String code = TestSupport.code("TEA", new Date(), 99, 5, true);
        assertEquals(Integer.valueOf(1), parse("ABC").getValidationResult());
        assertEquals(Integer.valueOf(1), parse(code + "0").getValidationResult());
        // Picks a last character that is sure to differ: '1' when it was '0', otherwise '0'. Only
        // that single position changes.
        char other = code.charAt(15) == '0' ? '1' : '0';
        assertEquals(Integer.valueOf(1), parse(code.substring(0, 15) + other).getValidationResult());
        // Changing the venue letters while keeping the rest of a valid code must also give result
        // 1.
        assertEquals(Integer.valueOf(1), parse("TEU" + code.substring(3)).getValidationResult());
        assertEquals(Integer.valueOf(1), parse("TEA!!!!!!!!!!!!0").getValidationResult());
        assertEquals(Integer.valueOf(1), parse("TEA=AAAAAAAAAAA0").getValidationResult());
    }
}
