/*
 * Identifies a control server by meter id and port, and serves as the map key in
 * ControlMessageServer. equals and hashCode both use the two fields. The setters change hashed
 * fields, so mutating a key already stored in a map strands its entry.
 */
package server;

public class ServerKey {
    private String meterId;
    private int port;

    ServerKey(String meterId, int port) {
        this.meterId = meterId;
        this.port = port;
    }

    public static ServerKeyBuilder builder() {
        return new ServerKeyBuilder();
    }

    public String getMeterId() {
        return this.meterId;
    }

    public int getPort() {
        return this.port;
    }

    public void setMeterId(String meterId) {
        this.meterId = meterId;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ServerKey)) return false;
        final ServerKey other = (ServerKey) o;
        if (!other.canEqual(this)) return false;
        final Object thisMeterId = this.getMeterId();
        final Object otherMeterId = other.getMeterId();
        // Two null meter ids count as equal; otherwise String equality decides.
        if (thisMeterId == null ? otherMeterId != null : !thisMeterId.equals(otherMeterId)) return false;
        if (this.getPort() != other.getPort()) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ServerKey;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object meterId = this.getMeterId();
        // A null meter id contributes 43; with port 9000 the hash is (59 + 43) * 59 + 9000 =
        // 15018.
        result = result * PRIME + (meterId == null ? 43 : meterId.hashCode());
        result = result * PRIME + this.getPort();
        return result;
    }

    public String toString() {
        return "ServerKey(meterId=" + this.getMeterId() + ", port=" + this.getPort() + ")";
    }


    /**
     * A port never set stays 0 and a meter id never set stays null in the built key.
     */
    public static class ServerKeyBuilder {
        private String meterId;
        private int port;

        ServerKeyBuilder() {
        }

        public ServerKeyBuilder meterId(String meterId) {
            this.meterId = meterId;
            return this;
        }

        public ServerKeyBuilder port(int port) {
            this.port = port;
            return this;
        }

        public ServerKey build() {
            return new ServerKey(meterId, port);
        }

        public String toString() {
            return "ServerKey.ServerKeyBuilder(meterId=" + this.meterId + ", port=" + this.port + ")";
        }
    }
}
