package ysq.rpac.rpamc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import stubs.Console;
import stubs.Runner;
import ysq.rpac.rpamc.common.cache.RobotCache;

/** Calls the API controllers as the runner serves them, on the example data. */
public final class Api {

    private Api() {
    }

    /** Reloads the example data; the robots cached from earlier calls are dropped. */
    public static void reset() {
        try {
            Runner.load("stubs/example.json");
            RobotCache.getInstance().remove("tok-studio-01");
            RobotCache.getInstance().remove("tok-robot-01");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** headers: name, value, name, value... */
    public static JSONObject get(String target, String... headers) {
        return JSON.parseObject(Runner.call("GET", target, headers(headers), null));
    }

    public static JSONObject post(String target, Object body, String... headers) {
        return JSON.parseObject(Runner.call("POST", target, headers(headers), JSON.toJSONString(body)));
    }

    /** Runs console commands as the runner reads them from standard input; answers what they print. */
    public static String console(String... lines) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Console.read(new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)),
                    new PrintStream(out, true, "UTF-8"));
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Map<String, String> headers(String[] pairs) {
        Map<String, String> headers = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            headers.put(pairs[i], pairs[i + 1]);
        }
        return headers;
    }
}
