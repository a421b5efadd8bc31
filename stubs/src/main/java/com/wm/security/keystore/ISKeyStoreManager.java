// Stands in for the host server's com.wm.security.keystore.ISKeyStoreManager: the keystores and truststores the server is given.
package com.wm.security.keystore;

import com.wm.data.IData;
import com.wm.util.ServerException;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keystores and truststores by alias, as they are given (none by default). A store given by file is loaded by
 * {@link #loadAllStores()}.
 */
public class ISKeyStoreManager {

	/**
	 * A store: its file, type, password, the passwords of its keys and, once loaded, its content.
	 */
	static class Store {

		final String location;

		final String type;

		final char[] password;

		final Map<String, char[]> keyPasswords;

		volatile KeyStore keyStore;

		Store(String location, String type, char[] password, Map<String, char[]> keyPasswords, KeyStore keyStore) {
			this.location = location;
			this.type = type;
			this.password = password;
			this.keyPasswords = keyPasswords == null ? Collections.<String, char[]> emptyMap() : keyPasswords;
			this.keyStore = keyStore;
		}
	}

	private static final ISKeyStoreManager INSTANCE = new ISKeyStoreManager();

	/** Whether {@link #loadAllStores()} has run. */
	public boolean isStoresLoaded;

	final Map<String, Store> keyStores = new ConcurrentHashMap<String, Store>();

	final Map<String, Store> trustStores = new ConcurrentHashMap<String, Store>();

	public static ISKeyStoreManager getInstance() throws ServerException {
		return INSTANCE;
	}

	/**
	 * Adds a keystore read from a file when the stores are loaded.
	 *
	 * @param keyPasswords the passwords of the keys by alias (may be null)
	 */
	public void addKeyStore(String alias, String location, String type, char[] password,
			Map<String, char[]> keyPasswords) {
		keyStores.put(alias, new Store(location, type, password, keyPasswords, null));
		isStoresLoaded = false;
	}

	/**
	 * Adds a truststore read from a file when the stores are loaded.
	 */
	public void addTrustStore(String alias, String location, String type, char[] password) {
		trustStores.put(alias, new Store(location, type, password, null, null));
		isStoresLoaded = false;
	}

	/**
	 * Loads every store given by file that is not loaded yet.
	 */
	public synchronized void loadAllStores() throws Exception {
		List<Store> stores = new ArrayList<Store>(keyStores.values());
		stores.addAll(trustStores.values());
		for (Store store : stores) {
			if (store.keyStore == null && store.location != null) {
				KeyStore keyStore = KeyStore.getInstance(store.type == null ? KeyStore.getDefaultType() : store.type);
				InputStream in = new FileInputStream(store.location);
				try {
					keyStore.load(in, store.password);
				} finally {
					in.close();
				}
				store.keyStore = keyStore;
			}
		}
		isStoresLoaded = true;
	}

	public KeyStore getKeyStore(String alias) throws Exception {
		Store store = alias == null ? null : keyStores.get(alias);
		return store == null ? null : store.keyStore;
	}

	public KeyStore getTrustStore(String alias) throws Exception {
		Store store = alias == null ? null : trustStores.get(alias);
		return store == null ? null : store.keyStore;
	}

	/**
	 * Returns "keyStoreLocation" and "keyStoreType" of the keystore, or null.
	 */
	public IData getKeyStoreAsIData(String alias) {
		return describe(alias == null ? null : keyStores.get(alias));
	}

	/**
	 * Returns "keyStoreLocation" and "keyStoreType" of the truststore (the names of a keystore's), or null.
	 */
	public IData getTrustStoreAsIData(String alias) {
		return describe(alias == null ? null : trustStores.get(alias));
	}

	private static IData describe(Store store) {
		if (store == null) {
			return null;
		}
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		cursor.insertAfter("keyStoreLocation", store.location);
		cursor.insertAfter("keyStoreType", store.type);
		cursor.destroy();
		return data;
	}

	public String[] listKeyStoreNames() {
		List<String> names = new ArrayList<String>(keyStores.keySet());
		Collections.sort(names);
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Loads the stores if needed and returns, per keystore name, the aliases in it.
	 */
	public IData listKeyStoreNamesAndAllAliases() throws Exception {
		if (!isStoresLoaded) {
			loadAllStores();
		}
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		for (String name : listKeyStoreNames()) {
			KeyStore keyStore = getKeyStore(name);
			cursor.insertAfter(name, keyStore == null ? new String[0]
					: Collections.list(keyStore.aliases()).toArray(new String[0]));
		}
		cursor.destroy();
		return data;
	}
}
