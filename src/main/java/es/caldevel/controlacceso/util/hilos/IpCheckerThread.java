package es.caldevel.controlacceso.util.hilos;

import es.caldevel.controlacceso.app.Constants;
import es.caldevel.controlacceso.util.NetworkUtil;

import java.util.HashMap;

/**
 * <p>
 * Implementación de {@link Hilo} para realizar la ejecución de comprobación de una ip/puerto determinado para averiguar qué aplicación es la que se ejecuta en ella.
 * </p>
 * <p>
 * Cuando queremos comprobar un rango de ips, podríamos recorrernos dicho intervalo con un bucle y lanzar un hilo para cada ip para que nos vaya descubriendo dicha ip quién o qué está ejecutando en la misma.
 * En el caso de que podamos averiguar de alguna forma que se trata de alguna aplicación de control de accesos, podremos saber contra cuál iremos realizando validaciones de códigos de
 * barras para codificar su acceso en caso de ser correcto.
 * </p>
 * <p>
 * La manera para reconocer que una aplicación en una ip y puerto determinado es realmente un servidor de control de accesos sería mediante la puerta de contacto provista por el servidor, que será una url
 * hacia una dirección indicada, que podremos interpretar para saber si se trata de dicho servidor.
 * </p>
 * <p>
 * Una vez realizada la comprobación, el hilo tendrá la información del resultado en los datos de la clase {@link ResultadoHilo}.
 * </p>
 */
public class IpCheckerThread extends Hilo {

	/**
	 * Atributo donde guardaremos la IP del servidor encontrado.
	 */
	public static final String RESPONSE_IP = "response_ip";

	/**
	 * Atributo donde guardaremos el nombre del servidor encontrado, que nos informará de qué servidor se trata.
	 */
	public static final String RESPONSE_NAME = "response_name";

	/**
	 * Atributo para el directorio donde se encontrará la puerta de entrada que utilizaremos para ver el nombre del servidor que se encuentra ejecutándose en dicha IP.
	 */
	public static final String IP_CHECK_DIR_PARAMETER = "check_dir";

	/**
	 * Atributo para la ip que se va a comprobar.
	 */
	public static final String IP_PARAMETER = "ip";

	/**
	 * Atributo para el puerto de la ip que se va a comprobar.
	 */
	public static final String IP_PORT_PARAMETER = "port";

	/**
	 * Atributo para el tiempo máximo que estará en espera para establecer la conexión con la ip que se quiere comprobar.
	 */
	public static final String IP_TIMEOUT_PARAMETER = "timetour";

	@Override
	public void run() {
		// Valores ip y puerto que vamos a comprobar
		StringBuilder ip = (StringBuilder) parametrosHilo.get(IP_PARAMETER);
		// The ip must be a StringBuilder, not a String, or this cast fails; it is also mutated
		// below.
		Integer port = (Integer) parametrosHilo.get(IP_PORT_PARAMETER);
		// Shared values come from the common map, so every thread checks the same path with the
		// same timeout.
		String checkDir = (String) parametrosComunes.get(IP_CHECK_DIR_PARAMETER);
		Integer timeout = (Integer) parametrosComunes.get(IP_TIMEOUT_PARAMETER);

		ResultadoHilo resultado = new ResultadoHilo();
		// A null return means no server answered at that address; any non-null text is taken as
		// the server name.
		String result = NetworkUtil.tryConnectToURL(ip.toString(), port, checkDir, timeout);
		if (result != null) {
			HashMap<String, Object> response = new HashMap<String, Object>();
			// Si se ejecuta correctamente es que hemos encontrado un servidor, que nos dirá el nombre del mismo.
			resultado.setResultado(ResultadoHilo.ResultadoEjecucion.OK);
			response.put(RESPONSE_IP, ip.append(":").append(port).append(Constants.WEBSERVICE_API_DIRECTORY).toString());
			response.put(RESPONSE_NAME, result);
			resultado.setResult(response);
		}
		else {
			// El servidor no ha respondido con el nombre del mismo, con lo cual no podremos seguir adelante
			resultado.setResultado(ResultadoHilo.ResultadoEjecucion.KO);
		}
		// Stored last, so a thread interrupted before here leaves the result for the pool to set
		// as TIMEOUT.
		setResultado(resultado);
	}
}
