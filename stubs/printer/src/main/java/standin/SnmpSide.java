/*
 * SNMP side of the stand-in printer (not part of the app): an SNMP v1/v2c agent on UDP port 161 of
 * the printer's address that answers GET, GETNEXT and GETBULK from the printer's settings. The
 * setting "snmp.mib" lists its MIB objects as "oid=value" separated by ";": a whole number is sent
 * as an Integer32, anything else as an OctetString. Requests must name the community
 * "snmp.community" (default "public").
 * The printer's identity (model, location, name, mac, ftp.port, charset: the printer's character
 * set code, 2001 windows-1252 by default) gives the objects the app reads when it registers the
 * printer. A second socket on the broadcast address of the printer's subnet, shared with the other
 * stand-in printers (SO_REUSEADDR), takes the app's discovery broadcast; the answer goes out from
 * the printer's own address, so that a search finds every stand-in printer.
 */
package standin;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;

public class SnmpSide implements Closeable, CommandResponder {

    /** The printer MIB's character set codes and their Java names. */
    private static final Map<String, String> CHARSETS = Map.of("2001", "windows-1252", "2002", "windows-1250",
            "2003", "windows-1254", "2024", "Shift_JIS", "2025", "GB2312", "2026", "Big5", "2251", "windows-1251",
            "2253", "windows-1253", "2255", "windows-1255", "2257", "windows-1257");

    private final StandInPrinter printer;
    private final TreeMap<OID, Variable> mib = new TreeMap<>();
    private Snmp snmp;
    private Snmp discovery;
    private DefaultUdpTransportMapping discoveryTransport;

    public SnmpSide(StandInPrinter printer) {
        this.printer = printer;
    }

    public SnmpSide start() throws IOException {
        InetAddress address = InetAddress.getByName(printer.get("address"));
        identity(address);
        for (String object : printer.get("snmp.mib").split(";")) {
            int eq = object.indexOf('=');
            if (eq > 0) {
                String v = object.substring(eq + 1).trim();
                mib.put(new OID(object.substring(0, eq).trim()), v.matches("-?[0-9]+") ? new Integer32(Integer.parseInt(v)) : new OctetString(v));
            }
        }
        String port = printer.get("snmp.port");
        int udpPort = port.isEmpty() ? 161 : Integer.parseInt(port);
        snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(address, udpPort)));
        snmp.addCommandResponder(this);
        snmp.listen();
        InetAddress broadcast = broadcastOf(address);
        if (broadcast != null) {
            discoveryTransport = new DefaultUdpTransportMapping(new UdpAddress(broadcast, udpPort), true);
            discovery = new Snmp(discoveryTransport);
            discovery.addCommandResponder(this);
            discovery.listen();
        }
        return this;
    }

    @Override
    public void close() throws IOException {
        snmp.close();
        if (discovery != null) {
            discovery.close();
        }
    }

    /** The objects of the printer's identity, the strings in the printer's character set. */
    private void identity(InetAddress address) {
        String code = printer.get("charset").isEmpty() ? "2001" : printer.get("charset");
        Charset charset = Charset.forName(CHARSETS.getOrDefault(code, "windows-1252"));
        mib.put(new OID("1.3.6.1.2.1.1.1.0"), new OctetString(printer.get("model").getBytes(charset)));
        mib.put(new OID("1.3.6.1.2.1.1.5.0"), new OctetString(printer.get("name").getBytes(charset)));
        mib.put(new OID("1.3.6.1.2.1.1.6.0"), new OctetString(printer.get("location").getBytes(charset)));
        if (!printer.get("mac").isEmpty()) {
            mib.put(new OID("1.3.6.1.2.1.2.2.1.6.1"), OctetString.fromHexString(printer.get("mac"), ':'));
        }
        mib.put(new OID("1.3.6.1.2.1.4.20.1.1." + address.getHostAddress()), new IpAddress(address));
        mib.put(new OID("1.3.6.1.2.1.25.3.2.1.3.1"), new OctetString(printer.get("model").getBytes(charset)));
        if (!printer.get("ftp.port").isEmpty()) {
            mib.put(new OID("1.3.6.1.4.1.2385.2.1.3.2.1.3.10701.14.1"), new Integer32(Integer.parseInt(printer.get("ftp.port"))));
        }
        // current localization 1 and its character set
        mib.put(new OID("1.3.6.1.2.1.43.5.1.1.10.1"), new Integer32(1));
        mib.put(new OID("1.3.6.1.2.1.43.7.1.1.4.1.1"), new Integer32(Integer.parseInt(code)));
    }

    private static InetAddress broadcastOf(InetAddress address) throws IOException {
        NetworkInterface nif = NetworkInterface.getByInetAddress(address);
        if (nif != null) {
            for (InterfaceAddress a : nif.getInterfaceAddresses()) {
                if (address.equals(a.getAddress())) {
                    return a.getBroadcast();
                }
            }
        }
        return null;
    }

    @Override
    public <A extends org.snmp4j.smi.Address> void processPdu(CommandResponderEvent<A> event) {
        String community = printer.get("snmp.community");
        if (!new String(event.getSecurityName()).equals(community.isEmpty() ? "public" : community)) {
            return;
        }
        PDU request = event.getPDU();
        PDU response = (PDU) request.clone();
        response.setType(PDU.RESPONSE);
        response.setErrorStatus(PDU.noError);
        response.setErrorIndex(0);
        response.clear();
        response.setRequestID(request.getRequestID());
        int type = request.getType();
        for (VariableBinding vb : request.getVariableBindings()) {
            OID oid = vb.getOid();
            if (type == PDU.GET) {
                Variable v = mib.get(oid);
                response.add(new VariableBinding(oid, v != null ? v : Null.noSuchObject));
            } else if (type == PDU.GETNEXT || type == PDU.GETBULK) {
                int count = type == PDU.GETBULK ? Math.max(1, request.getMaxRepetitions()) : 1;
                OID at = oid;
                for (int i = 0; i < count; i++) {
                    Map.Entry<OID, Variable> next = mib.higherEntry(at);
                    if (next == null) {
                        response.add(new VariableBinding(at, Null.endOfMibView));
                        break;
                    }
                    response.add(new VariableBinding(next.getKey(), next.getValue()));
                    at = next.getKey();
                }
            } else {
                return;
            }
        }
        try {
            if (discovery != null && event.getTransportMapping() == discoveryTransport) {
                // answered from the printer's own address
                CommunityTarget<A> target = new CommunityTarget<>(event.getPeerAddress(), new OctetString(event.getSecurityName()));
                target.setVersion(event.getMessageProcessingModel());
                snmp.send(response, target);
                event.setProcessed(true);
                return;
            }
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                    event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                    event.getStateReference(), new StatusInformation());
            event.setProcessed(true);
        } catch (Exception ignore) {
            // the requester has gone; nothing to answer
        }
    }
}
