package net.telsato.Taxi4You;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.telsato.Taxi4You.entities.Address;

import org.junit.Test;

/** The via-type abbreviations both ways and the rule for an address that is set; plain JUnit. */
public class RulesAddressTest {
    private final Manager manager = Manager.getManager();

    /** Long to short: capital, dot, any case, accents dropped, whole words only; the rest comes back as it came. */
    @Test
    public void shortViaType() {
        assertEquals("Av.", manager.getShortAddress("Avenida"));
        assertEquals("C.", manager.getShortAddress("CALLE"));
        assertEquals("Pº.", manager.getShortAddress("paseo"));
        assertEquals("Ci.", manager.getShortAddress("Circunvalación"));
        assertEquals("Trv.", manager.getShortAddress("TRAVESÍA"));
        assertEquals("Grv.", manager.getShortAddress("Gran Vía"));
        // "entrada" is not "entradas", nor "gran" "gran via".
        assertEquals("Ent.", manager.getShortAddress("Entrada"));
        assertEquals("En.", manager.getShortAddress("Entradas"));
        assertEquals("G.", manager.getShortAddress("Gran"));
        // Basque and Catalan forms are in the table too.
        assertEquals("Kl.", manager.getShortAddress("Kalea"));
        assertEquals("Crr.", manager.getShortAddress("Carrer"));

        assertEquals("Rúa", manager.getShortAddress("Rúa"));
        assertEquals("Calle ", manager.getShortAddress("Calle "));
        assertEquals("", manager.getShortAddress(""));
        assertEquals("", manager.getShortAddress(null));
    }

    /** Short to long: only the first letter capital; "Pl" and "Plz" stay apart; unknown and null as getShortAddress. */
    @Test
    public void longViaType() {
        assertEquals("Calle", manager.getLongAddress("C"));
        assertEquals("Calle", manager.getLongAddress("c"));
        assertEquals("Avenida", manager.getLongAddress("AV"));
        assertEquals("Paseo", manager.getLongAddress("Pº"));
        assertEquals("Plaza", manager.getLongAddress("Pl"));
        assertEquals("Plazuela", manager.getLongAddress("Plz"));
        assertEquals("Plaça", manager.getLongAddress("PLÇ"));
        assertEquals("Gran via", manager.getLongAddress("Grv"));
        assertEquals("Punto de interes", manager.getLongAddress("ip"));

        assertEquals("C.", manager.getLongAddress("C."));
        assertEquals("Xyz", manager.getLongAddress("Xyz"));
        assertEquals("", manager.getLongAddress(null));

        // Both ways round: each abbreviation the stand-in's streets use comes back to itself.
        for (String viaType : new String[]{"C", "Av", "Pl", "Pº", "Ca"})
            assertEquals(viaType + ".", manager.getShortAddress(manager.getLongAddress(viaType)));
    }

    /** Set means any coordinate off zero; a fresh or reset address is not. */
    @Test
    public void addressIsSetByItsCoordinates() {
        Address address = new Address();
        assertFalse(address.checkAddress());
        address.address = "Calle Coso, 86";
        assertFalse(address.checkAddress());
        address.latitude = 41.6521;
        assertTrue(address.checkAddress());
        address.latitude = 0;
        address.longitude = -0.8760;
        assertTrue(address.checkAddress());
        address.latitude = -33.45;
        address.longitude = 0;
        assertTrue(address.checkAddress());
        address.reset();
        assertFalse(address.checkAddress());
    }
}
