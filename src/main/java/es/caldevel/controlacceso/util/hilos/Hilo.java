package es.caldevel.controlacceso.util.hilos;

import java.util.Map;

/**
 * Base for tasks run by PoolHilos; the pool fills both parameter maps and the thread reference
 * before starting, and run() is expected to store its outcome through setResultado.
 */
public abstract class Hilo implements Runnable {

	/**
	 * Parámetros comunes a todos los hilos que van a ser ejecutados mediante un {@link PoolHilos}. Todos los hilos deberán acceder a estos parámetros, que serán iguales para todos.
	 */
	protected Map<String, Object> parametrosComunes;
	/**
	 * Parámetros necesarios para poder realizar la ejecución de un hilo en cuestión. Por ejemplo, la IP contra la que se compruba, o, en el caso de que se quiera insertar un evento mediante un hilo en un
	 * fichero de un sistema, la línea de texto para un evento determinado.
	 */
	protected Map<String, Object> parametrosHilo;
	/**
	 * Información de la ejecución del hilo en cuestión.
	 */
	private ResultadoHilo resultado;
	/**
	 * Información sobre el propio hilo.
	 */
	private Thread thread;

	/**
	 * Establece los parámetros comunes a todos los hilos.
	 * 
	 * @param parametros Parámetros a establecer.
	 */
	public void setParamatrosComunes(Map<String, Object> parametros) {
		parametrosComunes = parametros;
	}

	/**
	 * The same map instance the pool was given, not a copy; changes made by the thread are visible
	 * to the caller.
	 */
	public void setParamatrosHilo(Map<String, Object> parametros) {
		parametrosHilo = parametros;
	}

	public Thread getThread() {
		return thread;
	}

	/**
	 * Set by the pool before start so the pool can poll isAlive and interrupt the task.
	 */
	public void setThread(Thread thread) {
		this.thread = thread;
	}

	/**
	 * Devuelve la información de la ejecución del hilo actual.
	 * 
	 * @return Información de la ejecución.
	 */
	public ResultadoHilo getResultado() {
		return resultado;
	}

	/**
	 * Establece la información de la ejecución del hilo.
	 * 
	 * @param resultado Información de la ejecución.
	 */
	public void setResultado(ResultadoHilo resultado) {
		this.resultado = resultado;
	}

}
