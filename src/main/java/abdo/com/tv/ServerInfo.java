/*
 * Holds a channel id together with a list of ServerItem entries and returns both, as the same
 * references, through getters.
 */
package abdo.com.tv;

import java.util.List;

public class ServerInfo {
    private String channelId;
    private List<ServerItem> servers;
    
    public ServerInfo(String channelId, List<ServerItem> servers) {
        this.channelId = channelId;
        this.servers = servers;
    }
    
    public String getChannelId() {
        return channelId;
    }
    
    public List<ServerItem> getServers() {
        return servers;
    }
}
