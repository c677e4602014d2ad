/*
 * Stands for Realm (io.realm), the object database whose native runtime can't run here: a small
 * in-process store of RealmObjects shared by every instance and thread, written as JSON (Gson)
 * to a file in the app's files dir after each transaction and read back by init.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Object LOCK = new Object();
    private static final Gson GSON = new Gson();
    private static final Map<Class<?>, List<RealmObject>> STORE = new LinkedHashMap<>();
    private static File file;

    /** Opens the store file in the app's files dir and loads the objects kept there. */
    public static void init(Context context) {
        synchronized (LOCK) {
            file = new File(context.getFilesDir(), "default.realm.json");
            STORE.clear();
            if (!file.exists()) return;
            try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
                for (Map.Entry<String, JsonElement> e : GSON.fromJson(in, JsonObject.class).entrySet()) {
                    Class<?> clazz = Class.forName(e.getKey());
                    for (JsonElement row : e.getValue().getAsJsonArray()) {
                        rows(clazz).add((RealmObject) GSON.fromJson(row, clazz));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Can't read " + file, e);
            }
        }
    }

    public static Realm getDefaultInstance() {
        if (file == null) throw new IllegalStateException("Call Realm.init(Context) first");
        return new Realm();
    }

    /**
     * Does nothing in this stub, while in Realm close releases this instance and objects read
     * through it can't be used afterwards.
     */
    public void close() {
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    static <E extends RealmObject> E findFirst(Class<E> clazz) {
        synchronized (LOCK) {
            List<RealmObject> rows = rows(clazz);
            return rows.isEmpty() ? null : clazz.cast(rows.get(0));
        }
    }

    /** Runs the transaction, saves the store, then tells the listeners of each changed object on the main looper. */
    public void executeTransaction(Transaction transaction) {
        final List<RealmObject> changed = new ArrayList<>();
        synchronized (LOCK) {
            Map<RealmObject, JsonElement> before = new IdentityHashMap<>();
            for (List<RealmObject> rows : STORE.values()) {
                for (RealmObject o : rows) before.put(o, GSON.toJsonTree(o));
            }
            // If the transaction throws, its edits stay in memory without listeners being told,
            // and the next transaction's save writes them; Realm instead cancels the transaction,
            // rolling its edits back, then rethrows.
            transaction.execute(this);
            for (Map.Entry<RealmObject, JsonElement> e : before.entrySet()) {
                if (!GSON.toJsonTree(e.getKey()).equals(e.getValue())) changed.add(e.getKey());
            }
            save();
        }
        if (!changed.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                for (RealmObject o : changed) o.notifyChanged();
            });
        }
    }

    /**
     * This stub does no transaction check, while Realm throws IllegalStateException when
     * createObject is called outside a transaction.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        E object = GSON.fromJson(new JsonObject(), clazz);
        synchronized (LOCK) {
            rows(clazz).add(object);
        }
        return object;
    }

    /** The app's classes have no primary key and keep one row each: a stored row is overwritten in place, else the copy is added. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        // This stub checks neither the primary key nor the transaction, while Realm throws for a
        // class without a primary key and for a call outside a transaction.
        synchronized (LOCK) {
            List<RealmObject> rows = rows(object.getClass());
            if (rows.isEmpty()) {
                rows.add(copy(object));
            } else {
                try {
                    for (Class<?> c = object.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
                        for (Field f : c.getDeclaredFields()) {
                            if (Modifier.isStatic(f.getModifiers())) continue;
                            f.setAccessible(true);
                            f.set(rows.get(0), f.get(object));
                        }
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            @SuppressWarnings("unchecked") E stored = (E) rows.get(0);
            return stored;
        }
    }

    /** A detached copy; null is refused, as Realm refuses it. */
    public <E extends RealmObject> E copyFromRealm(E object) {
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        synchronized (LOCK) {
            return copy(object);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E> E copy(E object) {
        return (E) GSON.fromJson(GSON.toJsonTree(object), object.getClass());
    }

    private static List<RealmObject> rows(Class<?> clazz) {
        List<RealmObject> rows = STORE.get(clazz);
        if (rows == null) STORE.put(clazz, rows = new ArrayList<>());
        return rows;
    }

    private static void save() {
        JsonObject root = new JsonObject();
        for (Map.Entry<Class<?>, List<RealmObject>> e : STORE.entrySet()) {
            JsonArray rows = new JsonArray();
            for (RealmObject o : e.getValue()) rows.add(GSON.toJsonTree(o));
            root.add(e.getKey().getName(), rows);
        }
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            GSON.toJson(root, out);
        } catch (Exception e) {
            throw new IllegalStateException("Can't write " + file, e);
        }
    }
}
