/*
 * Checks that the lookups of TicketingEnviroment agree with one another: the list of names, the
 * lookup by position, by name and by URL, and what each returns when nothing matches.
 */
package es.caldevel.controlacceso;

import es.caldevel.controlacceso.data.TicketingEnviroment;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class TicketingEnviromentTest {

    @Test
    public void lookUpsByPositionNameAndUrl() {
        String[] names = TicketingEnviroment.getEnviromentNames(false);
        assertEquals(7, names.length);
        // Seven environments are expected, and passing true gives the same names, in the same
        // order, as passing false.
        assertArrayEquals(names, TicketingEnviroment.getEnviromentNames(true));
        TicketingEnviroment third = TicketingEnviroment.getEnviromentByPos(2, false);
        assertEquals(names[2], third.getName());
        assertEquals(third, TicketingEnviroment.getEnviromentByName(names[2]));
        assertEquals(third, TicketingEnviroment.getEnviromentByUrl(third.getUrl()));
        assertEquals(2, TicketingEnviroment.getEnviromentPosByUrl(third.getUrl(), false));
        assertEquals(names[6], TicketingEnviroment.getEnviromentByPos(6, true).getName());

        // Position 7 is one past the last of the seven. An unknown URL gives null from
        // getEnviromentByUrl but position 0 from getEnviromentPosByUrl.
        assertNull(TicketingEnviroment.getEnviromentByPos(7, false));
        assertNull(TicketingEnviroment.getEnviromentByName("?"));
        assertNull(TicketingEnviroment.getEnviromentByUrl("http://127.0.0.1/"));
        assertEquals(0, TicketingEnviroment.getEnviromentPosByUrl("http://127.0.0.1/", false));
    }
}
