/*
 * Fixed table of named server environments, each with a base URL and a test flag, plus static
 * lookups over it. Names, position lookup and position-by-URL all count only entries that pass the
 * includeTest filter, so with the same flag they agree on which index means which entry. Name and
 * URL lookups search the whole table. Every entry listed has test set to false, so the flag
 * changes nothing with the current table.
 */
package es.caldevel.controlacceso.data;

import java.util.ArrayList;
import java.util.List;

public class TicketingEnviroment {
	private final String name;
	private final String url;
	private final boolean test;

	public TicketingEnviroment(String name, String url, boolean test) {
		this.name = name;
		this.url = url;
		this.test = test;
	}
	public String getName() {
		return name;
	}
	public String getUrl() {
		return url;
	}
	
	/**
	 * Order here defines the positions used by the lookups below.
	 */
	static private final TicketingEnviroment[] environments = {
		new TicketingEnviroment("Qwantiq [España]", "http://ticketing-es.example/api/v1/", false)
		,new TicketingEnviroment("DaleTicket [Chile]", "http://ticketing-cl.example/api/v1/", false)
		,new TicketingEnviroment("Red Ticket [México]", "http://ticketing-mx.example/api/v1/", false)
		,new TicketingEnviroment("Chile [DEMO]", "http://demo-cl.example/api/v1/", false)
		,new TicketingEnviroment("España [DEMO]", "http://demo-es.example/api/v1/", false)
		,new TicketingEnviroment("DEMO", "http://192.168.5.49:8080/access/api/v1/", false)
		,new TicketingEnviroment("México [DEMO]", "http://demo-mx.example/api/v1/", false)
		};

	static public String[] getEnviromentNames(boolean includeTest) {
		List<String> lEnvNames = new ArrayList<String>();
		for (TicketingEnviroment env : environments) {
			if(includeTest || !env.test) {
				lEnvNames.add(env.getName());
			}
		}
		String st[] = new String[lEnvNames.size()];
		// toArray fills the exactly sized array; with no names the zero-length array is returned
		// as is.
		if (lEnvNames.size() > 0) st = lEnvNames.toArray(st);
		return st;
	}
	static public TicketingEnviroment getEnviromentByPos(int pos, boolean includeTest) {
		int p = -1;
		int i = -1;
		// Advances i through the table and counts kept entries in p until p reaches pos or the
		// table ends; for pos 2 with all entries kept, i and p both end at 2.
		while(p < pos && i < environments.length-1) {
			i++;
			if(includeTest || !environments[i].test) {
				p++;
			}
		}

		// Returns null when pos lies past the last kept entry.
		return p == pos && i < environments.length ? environments[i] : null;
	}
	/**
	 * Returns the filtered position of the first entry with this URL; if none matches it returns
	 * 0, the same result as a match on the first entry.
	 */
	static public int getEnviromentPosByUrl(String urlSearch, boolean includeTest) {
		int p = -1;
		int i = 0;
		for (TicketingEnviroment env : environments) {
			if(includeTest || !env.test) {
				p++;
			}
			if(env.url.equals(urlSearch)) {
				i = p;
				break;
			}
		}
		return i;
	}
	/**
	 * Exact, case-sensitive match on the name; the first match wins and null means none matched.
	 */
	static public TicketingEnviroment getEnviromentByName(String name) {
		for (TicketingEnviroment env : environments) {
			if(env.getName().equals(name)) {
				return env;
			}
		}
		return null;
	}
	static public TicketingEnviroment getEnviromentByUrl(String url) {
		for (TicketingEnviroment env : environments) {
			if(env.getUrl().equals(url)) {
				return env;
			}
		}
		return null;
	}
}
