package es.caldevel.controlacceso.util.hilos;

import java.util.Map;

/**
 * Información de la ejecución de un {@link Hilo}: cómo terminó y los datos que obtuvo.
 */
public class ResultadoHilo {

	/**
	 * In HilosTest, a port that accepts but stays silent gives TIMEOUT. An address that does not
	 * answer gives KO, and result stays null.
	 */
	public enum ResultadoEjecucion {
		OK, KO, TIMEOUT
	}

	private ResultadoEjecucion resultado;
	/**
	 * Mensaje que acompaña al resultado, por ejemplo "Timeout".
	 */
	private String mensaje;
	private Map<String, Object> result;

	public ResultadoHilo() {
	}

	public ResultadoHilo(ResultadoEjecucion resultado, String mensaje) {
		this.resultado = resultado;
		this.mensaje = mensaje;
	}

	public ResultadoEjecucion getResultado() {
		return resultado;
	}

	public void setResultado(ResultadoEjecucion resultado) {
		this.resultado = resultado;
	}

	public Map<String, Object> getResult() {
		return result;
	}

	public void setResult(Map<String, Object> result) {
		this.result = result;
	}
}
