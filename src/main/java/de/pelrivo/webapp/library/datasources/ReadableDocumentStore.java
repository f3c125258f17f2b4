package de.pelrivo.webapp.library.datasources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The reads the page's data commands make, alike on the synced file store (SyncDocumentStore) and
 * the local store (LocalDocumentStore).
 */
public interface ReadableDocumentStore {

    Map<String, Object> getDoc(String id);

    Map<String, Object> getDocs(List<String> ids);

    Map<String, Object> getData(String typ, long skip, long limit, ArrayList<Map<String, Object>> sort);

    Map<String, Object> queryData(Map<String, Object> query, long skip, long limit, List<Map<String, Object>> sort);

    List<Map<String, Object>> getConfig(String key);
}
