// Stand-in for the S.I.G. server, for runs and tests: answers the app's calls from a JSON data file.
package sig;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves, under any path prefix:
 * <ul>
 * <li>GET .../ugb_info.php?acao=av_tec_clientes&amp;cod_ugb=X: clients, tab_mat, peso and promotor, in parentheses</li>
 * <li>POST .../ugb_info.php?acao=av_tec_salva&amp;finalidade_auditoria=N: appends evaluations to avaliacoes.jsonl</li>
 * <li>POST .../av_tec_salva_img.php: form fields cl, dt, fa, tag, img (Base64) saved to img/*.jpg</li>
 * <li>GET .../ugb_info.php?acao=contentores_saldo&amp;id=X: stock of one contentor control</li>
 * </ul>
 * The data file is read again on each request, so edits show without a restart.
 */
public final class SigServer {

	private static final String JSON = "application/json; charset=utf-8";
	private static final String TEXT = "text/plain; charset=utf-8";

	private SigServer() {
	}

	/** Starts the server on 127.0.0.1:port (0 picks a free port); the caller stops it. */
	public static HttpServer start(int port, File dataFile, File outDir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, dataFile, outDir);
			} catch (Exception e) {
				reply(exchange, 500, TEXT, "ERRO: " + e);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	/** Arguments, all optional: port (7474), data file (stubs/sig-data.json), out dir (stubs/received). */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7474;
		File data = new File(args.length > 1 ? args[1] : "stubs/sig-data.json");
		File out = new File(args.length > 2 ? args[2] : "stubs/received");
		HttpServer server = start(port, data, out);
		System.out.println("S.I.G. stub listening on http://127.0.0.1:" + server.getAddress().getPort()
				+ "/ (data " + data.getAbsolutePath() + ", out " + out.getAbsolutePath() + ")");
	}

	private static void handle(HttpExchange exchange, File dataFile, File outDir) throws Exception {
		String path = exchange.getRequestURI().getPath();
		if (path.endsWith("/av_tec_salva_img.php")) {
			reply(exchange, 200, TEXT, saveImage(params(body(exchange)), outDir) + "\n");
			return;
		}
		if (!path.endsWith("/ugb_info.php")) {
			reply(exchange, 404, TEXT, "não encontrado: " + path + "\n");
			return;
		}
		Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
		String acao = query.getOrDefault("acao", "");
		switch (acao) {
			case "av_tec_clientes":
				reply(exchange, 200, TEXT, "(" + clients(readData(dataFile), query.getOrDefault("cod_ugb", "")) + ")");
				break;
			case "av_tec_salva":
				String err = saveEvaluations(body(exchange), query.getOrDefault("finalidade_auditoria", ""), outDir);
				reply(exchange, 200, JSON, new JSONObject().put("err", err).toString());
				break;
			case "contentores_saldo":
				reply(exchange, 200, JSON, saldo(readData(dataFile), query.getOrDefault("id", "")).toString());
				break;
			default:
				reply(exchange, 200, JSON, new JSONObject().put("err", "ação desconhecida: " + acao).toString());
		}
	}

	/** The clients of one U.G.B. (all when ugb is empty) without their "ugb" field, plus the tables. */
	private static JSONObject clients(JSONObject data, String ugb) throws JSONException {
		JSONObject all = data.getJSONObject("clientes");
		JSONObject ret = new JSONObject();
		for (java.util.Iterator<String> it = all.keys(); it.hasNext(); ) {
			String code = it.next();
			JSONObject client = all.getJSONObject(code);
			if (ugb.isEmpty() || ugb.equals(client.optString("ugb"))) {
				JSONObject copy = new JSONObject(client.toString());
				copy.remove("ugb");
				ret.put(code, copy);
			}
		}
		return new JSONObject()
				.put("ret", ret)
				.put("tab_mat", data.getJSONObject("tab_mat"))
				.put("peso", data.getJSONObject("peso"))
				.putOpt("promotor", data.optJSONObject("promotor"));
	}

	/** Checks every evaluation first and stores them only if all pass; returns "" or the error text. */
	private static String saveEvaluations(String body, String finalidade, File outDir) throws IOException, JSONException {
		if (!finalidade.matches("[012]")) {
			return "finalidade_auditoria inválida: " + finalidade;
		}
		JSONArray evaluations;
		try {
			evaluations = new JSONArray(body);
		} catch (JSONException e) {
			return "corpo não é um array JSON";
		}
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < evaluations.length(); i++) {
			JSONObject evaluation = evaluations.optJSONObject(i);
			if (evaluation == null || !evaluation.has("cliente") || !evaluation.has("data")) {
				return "avaliação " + (i + 1) + " sem cliente ou data";
			}
			lines.add(evaluation.put("finalidade_auditoria", Integer.parseInt(finalidade)).toString());
		}
		synchronized (SigServer.class) {
			Files.createDirectories(outDir.toPath());
			Files.write(new File(outDir, "avaliacoes.jsonl").toPath(), lines, StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		return "";
	}

	/** Writes img/cl_dt_fa_tag.jpg; returns "OK name" or "ERRO: text". */
	private static String saveImage(Map<String, String> form, File outDir) throws IOException {
		String[] fields = {"cl", "dt", "fa", "tag", "img"};
		for (String field : fields) {
			if (form.getOrDefault(field, "").isEmpty()) {
				return "ERRO: campo ausente: " + field;
			}
		}
		byte[] jpeg;
		try {
			jpeg = Base64.getDecoder().decode(form.get("img"));
		} catch (IllegalArgumentException e) {
			return "ERRO: img não é Base64 válido - " + e.getMessage();
		}
		String name = (form.get("cl") + "_" + form.get("dt") + "_" + form.get("fa") + "_" + form.get("tag"))
				.replaceAll("[^A-Za-z0-9_.-]", "_") + ".jpg";
		File dir = new File(outDir, "img");
		Files.createDirectories(dir.toPath());
		Files.write(new File(dir, name).toPath(), jpeg);
		return "OK " + name;
	}

	/** The stock list of one contentor control, or an error naming the unknown id. */
	private static JSONObject saldo(JSONObject data, String id) throws JSONException {
		JSONObject all = data.optJSONObject("contentores_saldo");
		JSONArray ret = all == null ? null : all.optJSONArray(id);
		if (ret == null) {
			return new JSONObject().put("err", "controle " + id + " não encontrado").put("ret", new JSONArray());
		}
		return new JSONObject().put("err", "").put("ret", ret);
	}

	private static JSONObject readData(File dataFile) throws IOException, JSONException {
		return new JSONObject(Files.readString(dataFile.toPath(), StandardCharsets.UTF_8));
	}

	private static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Decodes "a=1&b=x+y" (a query string or a form body) into a map; null gives an empty map. */
	private static Map<String, String> params(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw == null || raw.isEmpty()) {
			return map;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	private static void reply(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
