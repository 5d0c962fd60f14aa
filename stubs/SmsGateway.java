/*
 * Stand-in SMS gateway for tests and tries, as the aliyun, tencent and ucloud clouds can't be
 * reached here. On loopback it answers the three SDKs' send calls in each API's reply shape: a
 * success when the request carries a phone number and a code, the API's error shape otherwise.
 * It checks no signature and prints each message it takes as "provider phone code".
 * Start: java stubs/SmsGateway.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsGateway {

    public static void main(String[] args) throws IOException {
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", SmsGateway::handle);
        server.start();
        System.out.println("SMS gateway listening on 127.0.0.1:" + args[0]);
    }

    static void handle(HttpExchange exchange) throws IOException {
        var body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        var headers = exchange.getRequestHeaders();
        var id = UUID.randomUUID();
        String reply;
        if (headers.containsKey("x-acs-action")) {
            // aliyun: the parameters come in the query, the code inside TemplateParam's JSON
            var query = URLDecoder.decode("" + exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            reply = "{\"RequestId\":\"" + id + "\","
                + (taken("aliyun", find(query, "PhoneNumbers=([^&]+)"), find(query, "\"code\":\"([^\"]+)\""))
                ? "\"Code\":\"OK\",\"Message\":\"OK\",\"BizId\":\"" + id + "\"}"
                : "\"Code\":\"isv.MOBILE_NUMBER_ILLEGAL\",\"Message\":\"phone or code missing\"}");
        } else if (headers.containsKey("X-TC-Action")) {
            var phone = find(body, "\"PhoneNumberSet\":\\[\"([^\"]+)\"");
            reply = "{\"Response\":{\"RequestId\":\"" + id + "\","
                + (taken("tencent", phone, find(body, "\"TemplateParamSet\":\\[\"([^\"]+)\""))
                ? "\"SendStatusSet\":[{\"SerialNo\":\"" + id + "\",\"PhoneNumber\":\"" + phone
                    + "\",\"Fee\":1,\"Code\":\"Ok\",\"Message\":\"send success\"}]}}"
                : "\"Error\":{\"Code\":\"MissingParameter\",\"Message\":\"phone or code missing\"}}}");
        } else {
            reply = taken("ucloud", find(body, "\"PhoneNumbers.0\":\"([^\"]+)\""),
                find(body, "\"TemplateParams.0\":\"([^\"]+)\""))
                ? "{\"RetCode\":0,\"Action\":\"SendUSMSMessageResponse\",\"SessionNo\":\"" + id + "\"}"
                : "{\"RetCode\":230,\"Action\":\"SendUSMSMessageResponse\",\"Message\":\"Missing params\"}";
        }
        var bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static boolean taken(String provider, String phone, String code) {
        if (phone != null && code != null) {
            System.out.println(provider + " " + phone + " " + code);
        }
        return phone != null && code != null;
    }

    static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }
}
