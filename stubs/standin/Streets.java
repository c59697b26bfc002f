/*
 * Stands in for the street map behind the central's address search and reverse geocoding: a few
 * real streets of Zaragoza (via type, name, range of numbers, the two ends of the stretch) and a
 * few places of interest with the codes the app draws icons for. Coordinates are approximate.
 */
package standin;

final class Streets {
    static final String CITY = "Zaragoza";

    static final class Street {
        final String viaTypeLong, viaTypeShort, name;
        final int from, to;
        final double lat1, lon1, lat2, lon2;

        Street(String viaTypeLong, String viaTypeShort, String name, int from, int to,
               double lat1, double lon1, double lat2, double lon2) {
            this.viaTypeLong = viaTypeLong;
            this.viaTypeShort = viaTypeShort;
            this.name = name;
            this.from = from;
            this.to = to;
            this.lat1 = lat1;
            this.lon1 = lon1;
            this.lat2 = lat2;
            this.lon2 = lon2;
        }
    }

    static final class Poi {
        final String description, code, viaTypeLong, viaTypeShort, street, number;
        final double lat, lon;

        Poi(String description, String code, String viaTypeLong, String viaTypeShort, String street,
            String number, double lat, double lon) {
            this.description = description;
            this.code = code;
            this.viaTypeLong = viaTypeLong;
            this.viaTypeShort = viaTypeShort;
            this.street = street;
            this.number = number;
            this.lat = lat;
            this.lon = lon;
        }
    }

    static final Street[] STREETS = {
            new Street("Paseo", "Pº", "Independencia", 1, 40, 41.6503, -0.8810, 41.6462, -0.8857),
            new Street("Calle", "C", "Alfonso I", 1, 44, 41.6524, -0.8797, 41.6560, -0.8787),
            new Street("Calle", "C", "Don Jaime I", 1, 62, 41.6522, -0.8769, 41.6560, -0.8765),
            new Street("Calle", "C", "Coso", 1, 200, 41.6513, -0.8805, 41.6530, -0.8716),
            new Street("Avenida", "Av", "César Augusto", 1, 130, 41.6500, -0.8840, 41.6580, -0.8827),
            new Street("Plaza", "Pl", "Pilar", 1, 20, 41.6562, -0.8800, 41.6555, -0.8755),
            new Street("Paseo", "Pº", "Sagasta", 1, 80, 41.6444, -0.8822, 41.6345, -0.8765),
            new Street("Paseo", "Pº", "Pamplona", 1, 25, 41.6450, -0.8840, 41.6480, -0.8893),
            new Street("Paseo", "Pº", "María Agustín", 1, 100, 41.6487, -0.8905, 41.6560, -0.8927),
            new Street("Avenida", "Av", "Madrid", 1, 300, 41.6480, -0.8975, 41.6467, -0.9235),
            new Street("Avenida", "Av", "Goya", 1, 90, 41.6428, -0.8975, 41.6442, -0.8835),
            new Street("Paseo", "Pº", "Fernando el Católico", 1, 70, 41.6428, -0.8893, 41.6360, -0.8975),
            new Street("Calle", "C", "Delicias", 1, 80, 41.6488, -0.9050, 41.6460, -0.9140),
            new Street("Avenida", "Av", "Cataluña", 1, 300, 41.6600, -0.8740, 41.6665, -0.8560),
            new Street("Calle", "C", "Miguel Servet", 1, 200, 41.6500, -0.8690, 41.6410, -0.8540),
            new Street("Avenida", "Av", "Navarra", 1, 150, 41.6560, -0.9020, 41.6600, -0.9160),
            new Street("Paseo", "Pº", "Echegaray y Caballero", 1, 190, 41.6572, -0.8920, 41.6560, -0.8720),
            new Street("Avenida", "Av", "Ranillas", 1, 20, 41.6690, -0.9060, 41.6660, -0.8960),
            new Street("Paseo", "Pº", "Isabel la Católica", 1, 20, 41.6395, -0.8845, 41.6340, -0.8830),
    };

    static final Poi[] POIS = {
            new Poi("Aeropuerto de Zaragoza", "C005", "Carretera", "Ca", "Aeropuerto", "-1", 41.6662, -1.0415),
            new Poi("Hospital Universitario Miguel Servet", "C009", "Paseo", "Pº", "Isabel la Católica", "1", 41.6367, -0.8829),
            new Poi("Hospital Clínico Universitario", "C009", "Avenida", "Av", "San Juan Bosco", "15", 41.6415, -0.9023),
            new Poi("Hotel del Coso", "C013", "Calle", "C", "Coso", "86", 41.6521, -0.8760),
            new Poi("Museo Pablo Gargallo", "C030", "Plaza", "Pl", "San Felipe", "3", 41.6540, -0.8812),
            new Poi("Museo del Foro de Caesaraugusta", "C037", "Plaza", "Pl", "Seo", "2", 41.6548, -0.8765),
            new Poi("Estación Delicias", "C012", "Avenida", "Av", "Navarra", "80", 41.6585, -0.9108),
    };

    private Streets() {
    }
}
