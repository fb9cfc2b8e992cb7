/*
 * Runs one Hilo subclass instance per entry of a parameter list, keeping at most maxHilos threads
 * alive at once and optionally ending threads that run too long. ejecutarHilos polls in a loop: it
 * drops finished or timed-out threads, starts at most one new thread per pass, then sleeps. Each
 * new instance gets the shared map and its own map before it is started. Every started instance is
 * kept in launch order and can be read back for its ResultadoHilo once ejecutarHilos returns.
 */
package es.caldevel.controlacceso.util.hilos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PoolHilos {

	/**
	 * Zero or less turns the timeout off, which is the default when the four-argument constructor
	 * is used.
	 */
	private long timeoutHiloMiliseg = -1;
	private final List<Hilo> hilosEjecutados = new ArrayList<Hilo>();
	private final Class<Hilo> claseHilo;
	private final Map<String, Object> parametrosComunes;
	private final List<Map<String, Object>> parametrosHilo;
	private final int maxHilos;

	public PoolHilos(Class claseHilo, List<Map<String, Object>> parametrosHilo, Map<String, Object> parametrosComunes, int maxHilos) throws Exception {
		// The check is needed because claseHilo is a raw Class, and the later newInstance call is
		// cast to Hilo.
		if (!Hilo.class.isAssignableFrom(claseHilo)) {
			throw new Exception("La clase " + claseHilo.getName() + " no hereda de es.caldevel.controlacceso.util.hilos.Hilo.");
		}
		this.claseHilo = claseHilo;
		this.parametrosComunes = parametrosComunes;
		this.parametrosHilo = parametrosHilo;
		this.maxHilos = maxHilos;
	}

	public PoolHilos(Class claseHilo, List<Map<String, Object>> parametrosHilo, Map<String, Object> parametrosComunes, int maxHilos, long timeoutHiloMiliseg) throws Exception {
		this(claseHilo, parametrosHilo, parametrosComunes, maxHilos);
		this.timeoutHiloMiliseg = timeoutHiloMiliseg;
	}

	public void ejecutarHilos() throws Exception {
		if (parametrosHilo == null) {
			throw new Exception("Faltan los parámetros para cada uno de los hilos");
		}
		int numTotalHilos = parametrosHilo.size();

		List<Hilo> hilosEjecucion = new ArrayList<Hilo>();
		List<Long> inicioEjecucionHilos = new ArrayList<Long>();

		int pos = 0;
		boolean terminado;
		do {
			// The loop walks backwards so that remove(i) does not shift entries still to be
			// visited. The two lists are parallel, so both must always lose the same index.
			for (int i = hilosEjecucion.size() - 1; i >= 0; i--) {
				Hilo hilo = hilosEjecucion.get(i);
				if (!hilo.getThread().isAlive()) {
					hilosEjecucion.remove(i);
					inicioEjecucionHilos.remove(i);
				}
				else {
					if (timeoutHiloMiliseg > 0 && (System.currentTimeMillis() - inicioEjecucionHilos.get(i) > timeoutHiloMiliseg)) {
						// Hay hilo que no se termina de ejecutar, con lo que lo cerramos.
						hilo.getThread().interrupt();
						// The loop is blocked for two seconds for each thread that times out.
						Thread.sleep(2000);
						hilo.setResultado(new ResultadoHilo(ResultadoHilo.ResultadoEjecucion.TIMEOUT, "Timeout"));
						hilosEjecucion.remove(i);
						inicioEjecucionHilos.remove(i);
					}
				}
			}

			// Si aún quedan por ejecutarse y hay espacio en la lista de ejecución se lanzan
			if (pos < numTotalHilos && (maxHilos <= 0 || hilosEjecucion.size() < maxHilos)) {
				Map<String, Object> param = parametrosHilo.get(pos);
				// This needs an accessible no-argument constructor. Any reflection exception is
				// passed to the caller.
				Hilo hilo = claseHilo.newInstance();
				hilo.setParamatrosComunes(parametrosComunes);
				hilo.setParamatrosHilo(param);
				Thread thread = new Thread(hilo);
				hilo.setThread(thread);
				thread.start();
				hilosEjecucion.add(hilo);
				inicioEjecucionHilos.add(System.currentTimeMillis());

				hilosEjecutados.add(hilo);
				pos++;
				// At most one thread starts per pass. With 5 parameter maps and maxHilos 2, the
				// first two start on consecutive passes, and the third waits until a pass finds
				// one of them gone.
				Thread.sleep(100);
			}
			else {
				Thread.sleep(300);
			}
			// The loop stops only when nothing is running, and that can only happen on a pass
			// where nothing was started, so pos has reached the total. An empty parameter list
			// exits after a single 300 ms sleep.
			terminado = (!hilosEjecucion.isEmpty());
		} while (terminado);
	}

	/**
	 * Returns the internal list itself. It includes timed-out threads, whose result is set to
	 * TIMEOUT.
	 */
	public List<Hilo> getHilosEjecutados() {
		return hilosEjecutados;
	}
}
