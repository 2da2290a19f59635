/*
 * SNMP side of the stand-in printer (not part of the app): an SNMP v1/v2c agent on UDP port 161 of
 * the printer's address that answers GET, GETNEXT and GETBULK from the printer's settings. The
 * setting "snmp.mib" lists its MIB objects as "oid=value" separated by ";": a whole number is sent
 * as an Integer32, anything else as an OctetString. Requests must name the community
 * "snmp.community" (default "public").
 */
package standin;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Integer32;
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
import java.util.Map;
import java.util.TreeMap;

public class SnmpSide implements Closeable, CommandResponder {

    private final StandInPrinter printer;
    private final TreeMap<OID, Variable> mib = new TreeMap<>();
    private Snmp snmp;

    public SnmpSide(StandInPrinter printer) {
        this.printer = printer;
    }

    public SnmpSide start() throws IOException {
        for (String object : printer.get("snmp.mib").split(";")) {
            int eq = object.indexOf('=');
            if (eq > 0) {
                String v = object.substring(eq + 1).trim();
                mib.put(new OID(object.substring(0, eq).trim()), v.matches("-?[0-9]+") ? new Integer32(Integer.parseInt(v)) : new OctetString(v));
            }
        }
        String port = printer.get("snmp.port");
        snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName(printer.get("address")),
                port.isEmpty() ? 161 : Integer.parseInt(port))));
        snmp.addCommandResponder(this);
        snmp.listen();
        return this;
    }

    @Override
    public void close() throws IOException {
        snmp.close();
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
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                    event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                    event.getStateReference(), new StatusInformation());
            event.setProcessed(true);
        } catch (Exception ignore) {
            // the requester has gone; nothing to answer
        }
    }
}
