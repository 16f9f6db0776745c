/*
 * Keeps an in-process map from communication token to agent, shared by all threads through a
 * singleton; entries stay until removed and never expire.
 */
package ysq.rpac.rpamc.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ysq.rpac.rpamc.common.model.CdaAgentVO;

/**
 * 机器人缓存：通信令牌 -> 机器人
 */
public class RobotCache {
    private static final RobotCache INSTANCE = new RobotCache();
    /**
     * ConcurrentHashMap rejects null keys and values, so get, put and remove throw on a null
     * token.
     */
    private final Map<String, CdaAgentVO> agents = new ConcurrentHashMap<>();

    private RobotCache() {
    }

    public static RobotCache getInstance() {
        return INSTANCE;
    }

    public CdaAgentVO get(String token) {
        return agents.get(token);
    }

    public void put(String token, CdaAgentVO agent) {
        agents.put(token, agent);
    }

    public void remove(String token) {
        agents.remove(token);
    }
}
