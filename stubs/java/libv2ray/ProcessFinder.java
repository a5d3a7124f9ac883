// Stands in for the Xray core's gomobile binding (libv2ray, AndroidLibXrayLite): the interface the
// core asks for the owner of a connection.
package libv2ray;

public interface ProcessFinder {
    /** Returns the owner UID of the connection, or -1 if it is not found. */
    long findProcessByConnection(String network, String srcIp, long srcPort, String dstIp, long dstPort);
}
