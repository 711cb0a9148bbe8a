// Stand-in for the host platform's database, metadata, form pages and file storage, all in memory.
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.FieldProp;

public final class Store {
    private static final String DEFAULT_BASE_URL = "http://localhost:8080";

    private static Map<String, EntityType> types = new HashMap<>();
    private static Map<String, Map<Long, Map<String, Object>>> tables = new HashMap<>();
    private static JSONObject stubData = new JSONObject();
    private static final Map<String, DynamicObject> pages = new HashMap<>();
    private static final Map<String, byte[]> files = new HashMap<>();
    private static final Map<String, Integer> billNoSeq = new HashMap<>();
    private static long nextId = 100000L;
    private static String baseUrl = DEFAULT_BASE_URL;
    private static int generation;

    private Store() {
    }

    /** Loads stub/metadata.json and stub/data.json from the class path, dropping all earlier state. */
    public static synchronized void reset() {
        generation++;
        types = new HashMap<>();
        JSONObject metadata = JSON.parseObject(resource("stub/metadata.json"));
        JSONArray billHead = metadata.getJSONArray("billhead");
        for (Map.Entry<String, Object> e : metadata.getJSONObject("entities").entrySet()) {
            JSONObject entity = (JSONObject) e.getValue();
            EntityType type = new EntityType(e.getKey(), entity.getString("billno"));
            if (type.isBill()) {
                addFields(type, billHead);
            }
            addFields(type, entity.getJSONArray("fields"));
            types.put(e.getKey(), type);
        }
        tables = new HashMap<>();
        pages.clear();
        files.clear();
        billNoSeq.clear();
        nextId = 100000L;
        JSONObject data = JSON.parseObject(resource("stub/data.json"));
        stubData = data.getJSONObject("stub");
        for (String entity : data.keySet()) {
            if (types.containsKey(entity)) {
                for (Object row : data.getJSONArray(entity)) {
                    DynamicObject obj = newDynamicObject(entity);
                    for (Map.Entry<String, Object> v : ((JSONObject) row).entrySet()) {
                        obj.set(v.getKey(), v.getValue());
                    }
                    table(entity).put((Long) obj.getPkValue(), obj.toRaw());
                }
            }
        }
        String base = baseUrl;
        baseUrl = DEFAULT_BASE_URL;
        setBaseUrl(base);
    }

    private static void addFields(EntityType type, JSONArray fields) {
        for (Object o : fields) {
            JSONObject f = (JSONObject) o;
            EntityType entryType = null;
            if (f.containsKey("fields")) {
                entryType = new EntityType(f.getString("key"), null);
                addFields(entryType, f.getJSONArray("fields"));
            }
            List<Map<String, String>> items = f.containsKey("items")
                    ? JSON.parseObject(f.getString("items"), new com.alibaba.fastjson.TypeReference<List<Map<String, String>>>() { })
                    : null;
            type.addField(new FieldProp(f.getString("key"), f.getString("caption"), f.getString("type"),
                    f.getString("base"), items, entryType));
        }
    }

    private static String resource(String name) {
        try (InputStream in = Store.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("missing resource " + name);
            }
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<Long, Map<String, Object>> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static synchronized EntityType type(String entity) {
        return entity == null ? null : types.get(entity);
    }

    public static DynamicObject newDynamicObject(String entity) {
        EntityType type = type(entity);
        if (type == null) {
            throw new IllegalArgumentException("Unknown entity " + entity);
        }
        return new DynamicObject(type);
    }

    public static synchronized DynamicObject loadSingle(Object pk, String entity) {
        Map<String, Object> raw = pk == null || type(entity) == null ? null
                : table(entity).get(com.alibaba.fastjson.util.TypeUtils.castToLong(pk));
        return raw == null ? null : fromRaw(entity, raw);
    }

    public static synchronized List<DynamicObject> query(String entity, Predicate<DynamicObject> filter) {
        List<DynamicObject> found = new ArrayList<>();
        for (Map<String, Object> raw : new ArrayList<>(table(entity).values())) {
            DynamicObject obj = fromRaw(entity, raw);
            if (filter.test(obj)) {
                found.add(obj);
            }
        }
        return found;
    }

    private static DynamicObject fromRaw(String entity, Map<String, Object> raw) {
        DynamicObject obj = newDynamicObject(entity);
        for (Map.Entry<String, Object> e : raw.entrySet()) {
            obj.set(e.getKey(), e.getValue());
        }
        return obj;
    }

    /** Stores a copy; a new record gets an id, and a new bill its number, creator and creation time. */
    public static synchronized void save(DynamicObject obj) {
        EntityType type = obj.getDataEntityType();
        if (obj.getPkValue() == null) {
            obj.set("id", nextId++);
            if (type.isBill()) {
                if (obj.get("creator") == null && RequestContext.get() != null) {
                    obj.set("creator", RequestContext.get().getCurrUserId());
                }
                if (obj.get("createtime") == null) {
                    obj.set("createtime", new Date());
                }
            }
        }
        if (type.isBill() && (obj.getString("billno") == null || obj.getString("billno").isEmpty())) {
            int seq = billNoSeq.merge(type.getName(), 1, Integer::sum);
            // Bill numbers here are the entity's prefix, then today's date as yyyyMMdd, then a
            // four-digit count kept per entity since the last reset, so the third bill of a type
            // gets the prefix, the date and 0003. The platform itself takes bill numbers from its
            // configured coding rules instead.
            obj.set("billno", type.getBillNoPrefix() + new SimpleDateFormat("yyyyMMdd").format(new Date())
                    + String.format("%04d", seq));
        }
        table(type.getName()).put((Long) obj.getPkValue(), obj.toRaw());
    }

    /** The outside-service replacements' own data: the key under "stub" in data.json, as a copy. */
    public static synchronized Object stubData(String key) {
        Object value = stubData == null ? null : stubData.get(key);
        return value == null ? null : JSON.parse(JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect));
    }

    public static synchronized String createPage(DynamicObject model) {
        String pageId = UUID.randomUUID().toString().replace("-", "");
        pages.put(pageId, model);
        return pageId;
    }

    public static synchronized DynamicObject page(String pageId) {
        return pageId == null ? null : pages.get(pageId);
    }

    public static synchronized boolean closePage(String pageId) {
        return pages.remove(pageId) != null;
    }

    public static synchronized String putFile(String name, byte[] content) {
        String key = UUID.randomUUID().toString().replace("-", "");
        files.put(key, content);
        try {
            return baseUrl + "/files/" + key + "/" + java.net.URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized byte[] file(String key) {
        return files.get(key);
    }

    /** Counts the resets, so that the replacements drop their state with the store's. */
    public static synchronized int generation() {
        return generation;
    }

    public static synchronized String baseUrl() {
        return baseUrl;
    }

    /** Points the file service and the config URLs of the stand-ins at this server's port. */
    public static synchronized void setBaseUrl(String url) {
        for (Map<String, Object> row : table("er_stdconfig").values()) {
            Object value = row.get("value");
            if (value instanceof String && ((String) value).startsWith(baseUrl + "/")) {
                row.put("value", url + ((String) value).substring(baseUrl.length()));
            }
        }
        baseUrl = url;
    }
}
