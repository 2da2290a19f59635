/*
 * Stand-in for a network printer/MFP (not part of the app): a small program that answers the app
 * on this machine the way a printer on the network would. Its identity comes from a properties
 * file (stubs/printer/standin.properties); each protocol side is its own class, started here.
 */
package standin;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class StandInPrinter implements Closeable {

    private final Properties settings;
    private final List<Closeable> sides = new ArrayList<>();

    public StandInPrinter(Properties settings) {
        this.settings = settings;
    }

    /** Reads the identity from a properties file. */
    public static Properties load(String path) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            p.load(in);
        }
        return p;
    }

    /** A setting of this printer, "" when unset. */
    public String get(String key) {
        return settings.getProperty(key, "");
    }

    /** Starts every side of the printer. */
    public StandInPrinter start() throws IOException {
        sides.add(new HttpSide(this).start());
        sides.add(new PrintSide(this).start());
        sides.add(new SnmpSide(this).start());
        sides.add(new ScanSide(this, sides).start());
        return this;
    }

    @Override
    public void close() {
        for (Closeable side : sides) {
            try {
                side.close();
            } catch (IOException ignore) {
            }
        }
        sides.clear();
    }

    /** Starts one printer for each properties file named (several printers need one address each). */
    public static void main(String[] args) throws IOException {
        for (String path : args.length > 0 ? args : new String[] {"stubs/printer/standin.properties"}) {
            StandInPrinter printer = new StandInPrinter(load(path)).start();
            System.out.println("Stand-in printer \"" + printer.get("model") + "\" at " + printer.get("address")
                    + ", HTTP port " + printer.get("http.port") + ". Ctrl-C stops it.");
        }
    }
}
