/*
 * Keeps cache entries in a local SQLite table, cache_entry, with one row per key holding an expiry
 * time, a type and the serialized content. Writes go through SQL statements compiled once in the
 * constructor and shared by all callers; each one is bound, executed and then has its bindings
 * cleared inside a synchronized method. Content is turned into bytes with Java serialization. When
 * encryption is on, it is first wrapped in an AES SealedObject using a key that is created on the
 * first write and kept only in memory. Reads drop rows that have expired, and write and read calls
 * are timed with the performance logger.
 */
package com.sap.mobile.healthcare.caching.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sap.mobile.healthcare.caching.Cache;
import com.sap.mobile.healthcare.caching.CacheEntry;
import com.sap.mobile.healthcare.util.logging.PerformanceLogger;
import com.sap.mobile.healthcare.util.logging.PerformanceLogger.Measurement;
import com.sap.mobile.healthcare.util.logging.PerformanceLogger.MeasurementType;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;

/**
 * Cache backed by a single SQLite database file that is opened as soon as the object is
 * constructed and removed again by close().
 */
public class DefaultCache implements Cache {

	private final static SAPLogger logger = SAPLogger.getCategoryLogger(DefaultCache.class);

	/**
	 * The helper opens the database file and deletes it again; close() and
	 * deleteCacheDatabaseFile() both go through it.
	 */
	private CacheDatabaseHelper dbHelper;
	private SQLiteDatabase database;
	/**
	 * Set once in the constructor, so every row in one instance's database is written and read in
	 * the same format, either plain or sealed.
	 */
	private final boolean encrypt;
	
	/**
	 * Created lazily by encryptSerializable and set back to null by clear(). It is never stored,
	 * so sealed rows can be read only through the instance that wrote them.
	 */
	private SecretKey secret; // only used when encrypt == true
	
	 /**
	  * Assigned only by the two-argument constructor; the constructor that takes a file name
	  * leaves it null.
	  */
	 private String defaultDatabaseFileName;
	
	
	/**
	 * Every ? is bound by position before execution and cleared afterwards. removeEntry and
	 * removeEntryForWildcard both use the key LIKE statement.
	 */
	private static final String ADD_DB_ENTRY_STATEMENT_QUERY = "INSERT INTO cache_entry(key,exp_time,type,content) values(?,?,?,?)";
	private static final String UPDATE_DB_ENTRY_STATEMENT_QUERY = "UPDATE cache_entry SET exp_time=?,type=?,content=? WHERE key = ?";
	private static final String DELETE_DB_ENTRY_FOR_TYPE_STATEMENT_QUERY = "DELETE FROM cache_entry WHERE type = ?";
	private static final String DELETE_DB_ENTRY_FOR_KEY_WILDCARD_STATEMENT_QUERY = "DELETE FROM cache_entry WHERE key LIKE ?";
	private static final String DELETE_DB_ENTRY_FOR_TYPE_WILDCARD_STATEMENT_QUERY = "DELETE FROM cache_entry WHERE type LIKE ?";
	private static final String CLEAR_DB_STATEMENT_QUERY = "DELETE FROM cache_entry";

	// Pre-compiled statements
	private final SQLiteStatement ADD_DB_ENTRY_STATEMENT;
	private final SQLiteStatement UPDATE_DB_ENTRY_STATEMENT;
	private final SQLiteStatement DELETE_DB_ENTRY_FOR_TYPE_STATEMENT;
	private final SQLiteStatement DELETE_DB_ENTRY_FOR_KEY_WILDCARD_STATEMENT;
	private final SQLiteStatement DELETE_DB_ENTRY_FOR_TYPE_WILDCARD_STATEMENT;
	private final SQLiteStatement CLEAR_DB_STATEMENT;

	/**
	 * Algorithm name passed only to the KeyGenerator; the Cipher uses the full transformation
	 * string in encryptSerializable.
	 */
	private static final String AES = "AES";

	/**
	 * Creates a database under a new random name, so the new instance starts with an empty cache
	 * of its own.
	 */
	public DefaultCache(Context context, boolean encrypt) {
		// Gives names of the form "<random UUID>cache.db", a new one on every call.
		this.defaultDatabaseFileName = new StringBuilder(UUID.randomUUID().toString()).append("cache.db").toString();
		
		dbHelper = new CacheDatabaseHelper(defaultDatabaseFileName, context);
		// The database must be open before the statements can be compiled against it.
		database = dbHelper.getWritableDatabase();
		this.encrypt = encrypt;

		// Compiled once here and reused by every call for the life of this object.
		ADD_DB_ENTRY_STATEMENT = database.compileStatement(ADD_DB_ENTRY_STATEMENT_QUERY);
		UPDATE_DB_ENTRY_STATEMENT = database.compileStatement(UPDATE_DB_ENTRY_STATEMENT_QUERY);
		DELETE_DB_ENTRY_FOR_TYPE_STATEMENT = database.compileStatement(DELETE_DB_ENTRY_FOR_TYPE_STATEMENT_QUERY);
		DELETE_DB_ENTRY_FOR_KEY_WILDCARD_STATEMENT = database.compileStatement(DELETE_DB_ENTRY_FOR_KEY_WILDCARD_STATEMENT_QUERY);
		DELETE_DB_ENTRY_FOR_TYPE_WILDCARD_STATEMENT = database.compileStatement(DELETE_DB_ENTRY_FOR_TYPE_WILDCARD_STATEMENT_QUERY);
		CLEAR_DB_STATEMENT = database.compileStatement(CLEAR_DB_STATEMENT_QUERY);
	}

	/**
	 * Opens or creates the database under the given name, so entries already in that file can be
	 * read by this instance.
	 */
	public DefaultCache(String databaseFileName, Context context, boolean encrypt) {
		dbHelper = new CacheDatabaseHelper(databaseFileName, context);
		database = dbHelper.getWritableDatabase();
		this.encrypt = encrypt;

		ADD_DB_ENTRY_STATEMENT = database.compileStatement(ADD_DB_ENTRY_STATEMENT_QUERY);
		UPDATE_DB_ENTRY_STATEMENT = database.compileStatement(UPDATE_DB_ENTRY_STATEMENT_QUERY);
		DELETE_DB_ENTRY_FOR_TYPE_STATEMENT = database.compileStatement(DELETE_DB_ENTRY_FOR_TYPE_STATEMENT_QUERY);
		DELETE_DB_ENTRY_FOR_KEY_WILDCARD_STATEMENT = database.compileStatement(DELETE_DB_ENTRY_FOR_KEY_WILDCARD_STATEMENT_QUERY);
		DELETE_DB_ENTRY_FOR_TYPE_WILDCARD_STATEMENT = database.compileStatement(DELETE_DB_ENTRY_FOR_TYPE_WILDCARD_STATEMENT_QUERY);
		CLEAR_DB_STATEMENT = database.compileStatement(CLEAR_DB_STATEMENT_QUERY);
	}
	
	@Override
	public CacheEntry createEntry() {
		// Entries made here are plain holders; they reach the database only through addEntry.
		return new CacheEntryImpl();
	}

	@Override
	public synchronized void close() {
		// Closes the helper and then deletes the database file, so every cached row is lost.
		final Measurement m = perfLogStartWriteAccess("Close DB");
		dbHelper.close();
		dbHelper.deleteDatabaseFile(database);
		perfLogStop(m);
	}
	
	/**
	 * Same as close(), but keeps the file when deleteDatabaseFile is false so a later instance can
	 * reopen it by name.
	 */
	public synchronized void close(final boolean deleteDatabaseFile) {
		final Measurement m = perfLogStartWriteAccess("Close DB");
		dbHelper.close();
		if (deleteDatabaseFile) {
			dbHelper.deleteDatabaseFile(database);
		}
		perfLogStop(m);
	}
	
	@Override
	public synchronized void removeEntry(final String key) {
		if (!database.isOpen()) {
			logger.warn("Warning! Database not opened. Cannot remove entry.");
		}
		else {
			final Measurement m = perfLogStartWriteAccess("DB remove Entry for key {0}", key);
			DELETE_DB_ENTRY_FOR_KEY_WILDCARD_STATEMENT.bindString(1, key);
			long count = DELETE_DB_ENTRY_FOR_KEY_WILDCARD_STATEMENT.executeUpdateDelete();
			// Clearing the bindings keeps this key from staying on the shared statement until its
			// next use.
			DELETE_DB_ENTRY_FOR_KEY_WILDCARD_STATEMENT.clearBindings();
			if (logger.isLoggable(Level.FINE)) {
				logger.debug("Removing entry with key \"" + key + "\" removed " + count + " cache entries.");
			}
			perfLogStop(m);
		}
	}

	/**
	 * Returns the serialized bytes, or null when an IOException occurs; bindContent then stores
	 * NULL for the content.
	 */
	private byte[] convertContentToByteArray(final Serializable content) {
		ByteArrayOutputStream bos = null;
		ObjectOutput out = null;
		byte[] serializedContent = null;
		try {
			bos = new ByteArrayOutputStream();
			// When encryption is on, the content is sealed first and the SealedObject itself is
			// what gets serialized.
			out = new ObjectOutputStream(bos);   
			Object toWriteToDb = null;
			// If encryption is active encrypt the content
			if (encrypt) {
				final SealedObject sO = encryptSerializable(content);
				toWriteToDb = sO;
			} else {
				toWriteToDb = content;
			}
			out.writeObject(toWriteToDb);
			out.flush();
			// The bytes are read only after the flush, because ObjectOutputStream buffers what it
			// writes.
			serializedContent = bos.toByteArray();
			
		}
		catch (IOException e) {
			logger.error("Error! Conversion of Serializable to Byte Array failed with exception.", e);
			serializedContent = null;
		}
		finally {
			try {
				if (bos != null) {
					bos.close();
				}
			}
			catch (IOException e) {
				logger.error("Error closing ByteArrayOutputStream in Content To Byte Array Conversion", e);
			}
			try {
				if (out != null) {
					out.close();
				}
			}
			catch (IOException e) {
				logger.error("Error closing ObjectOutput in Content To Byte Array Conversion", e);
			}
		}
		return serializedContent;
	}
	
	/** Binds the content's bytes, or NULL when its serialization or encryption fails. */
	private void bindContent(SQLiteStatement statement, int index, Serializable content) {
		final byte[] blob = convertContentToByteArray(content);
		if (blob == null) {
			statement.bindNull(index);
		}
		else {
			statement.bindBlob(index, blob);
		}
	}

	/**
	 * Reverses convertContentToByteArray using the same encrypt flag, and returns null instead of
	 * throwing on any read failure.
	 */
	private Serializable convertByteArrayToContent(final byte[] content) {
		// A row whose content failed to serialize holds NULL; it reads back as null content,
		// which callers treat as a cache miss.
		if (content == null) {
			return null;
		}
		final InputStream bis = new ByteArrayInputStream(content);
		Serializable serializableContent = null;
		try {
			ObjectInputStream in = new ObjectInputStream(bis);
			// If encryption is set decrypt the content
			if (encrypt) {
				// Encrypted rows hold a serialized SealedObject, which decryptSerializable reads
				// and opens with the in-memory key.
				serializableContent = decryptSerializable(in);
			} else {
				try {
					serializableContent = (Serializable) in.readObject();
				}
				catch (ClassNotFoundException e) {
					logger.error("Error! Convertion of Byte Array to Serializable failed with exception.", e);
					serializableContent = null;
				}
			}
		}
		catch (IOException e) {
			logger.error("Error! Conversion of Byte Array to Serializable failed with exception.", e);
			serializableContent = null;
		}
		return serializableContent;
	}

	/**
	 * Seals the content with AES in CBC mode and PKCS5 padding, creating the key on the first
	 * call. On a cryptographic exception it logs and returns null.
	 */
	private SealedObject encryptSerializable(final Serializable s)
			throws IOException {
		
		SealedObject sealedObject = null;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			if (secret == null) {
				secret = generateSecretKey();
			}
			// Initialised without an IV, so the provider picks a random one; SealedObject stores
			// it with the ciphertext so that getObject can restore it.
			cipher.init(Cipher.ENCRYPT_MODE, secret);
			sealedObject = new SealedObject(s, cipher);
		} catch (NoSuchAlgorithmException e) {
			logger.error("Error decrypting CacheEntry", e);
		} catch (NoSuchPaddingException e) {
			logger.error("Error decrypting CacheEntry", e);
		} catch (InvalidKeyException e) {
			logger.error("Error decrypting CacheEntry", e);
		} catch (IllegalBlockSizeException e) {
			logger.error("Error decrypting CacheEntry", e);
		}
		return sealedObject;

	}

	/**
	 * Returns null when no key exists, for example after clear(), and also when reading or
	 * unsealing fails.
	 */
	private Serializable decryptSerializable(final ObjectInputStream ois)
			throws IOException {

		Serializable result = null;
		try {
			if (secret == null) {
				result = null;
			} else {
				SealedObject sealedObject = (SealedObject) ois.readObject();
				// getObject(secret) restores the cipher parameters kept in the SealedObject and
				// deserializes the content inside it.
				result = (Serializable) sealedObject.getObject(secret);
			}
		} catch (IOException e) {
			logger.error("Error decrypting CacheEntry.", e);
		} catch (ClassNotFoundException e) {
			logger.error("Error decrypting CacheEntry.", e);
		} catch (NoSuchAlgorithmException e) {
			logger.error("Error decrypting CacheEntry.", e);
		} catch (InvalidKeyException e) {
			logger.error("Error decrypting CacheEntry.", e);
		}
		return result;

	}
	
	@Override
	public synchronized void removeEntriesOfType(final String type) {

		if (!database.isOpen()) {
			logger.warn("Warning! Database not opened. Cannot remove entries of specific type.");
		}
		else {
			final Measurement m = perfLogStartWriteAccess("DB remove Entry for type {0}", type);
			DELETE_DB_ENTRY_FOR_TYPE_STATEMENT.bindString(1, type);
			long count = DELETE_DB_ENTRY_FOR_TYPE_STATEMENT.executeUpdateDelete();
			DELETE_DB_ENTRY_FOR_TYPE_STATEMENT.clearBindings();
			if (logger.isLoggable(Level.FINE)) {
				logger.debug("Remove entry of type \"" + type + "\" removed " + count + " cache entries.");
			}
			perfLogStop(m);
		}
	}
	
	@Override
	public synchronized void addEntry(final String key, final CacheEntry entry) {
		if (!database.isOpen()) {
			logger.warn("Warning! Database not opened. Cannot add entry.");
		}
		else {
			// An expiry time of 0 is rejected, as are a null key, a null entry and null content;
			// -1 is accepted and never expires.
			if (key != null && entry != null && entry.getExpTime() != 0 && entry.getContent() != null) {
				final Measurement m = perfLogStartWriteAccess("Key={0}", key);
				// getEntry deletes an expired row and returns null, so adding to an expired key
				// takes the insert branch.
				if (getEntry(key) == null) {
					logger.debug("Entry with key: " + key + " does not exist! We insert.");
					ADD_DB_ENTRY_STATEMENT.bindString(1, key);
					ADD_DB_ENTRY_STATEMENT.bindLong(2, entry.getExpTime());
					if (entry.getType() == null) {
						ADD_DB_ENTRY_STATEMENT.bindNull(3);
						logger.warn("Warning! Inserting cache entry whose type is NULL. This entry cannot be removed by type / type wildcard.");
					}
					else {
						ADD_DB_ENTRY_STATEMENT.bindString(3, entry.getType());
					}
					// If the content cannot be serialized, the row is still written, with NULL
					// content.
					bindContent(ADD_DB_ENTRY_STATEMENT, 4, entry.getContent());
					long rowId = ADD_DB_ENTRY_STATEMENT.executeInsert();
					ADD_DB_ENTRY_STATEMENT.clearBindings();
					if (logger.isLoggable(Level.FINE)) {
						logger.debug("Adding (insert) entry with key: " + key + " returned row ID: " + rowId);
					}
				}
				else {
					logger.debug("Entry with key: " + key + " does exist! We update.");
					UPDATE_DB_ENTRY_STATEMENT.bindLong(1, entry.getExpTime());
					if (entry.getType() == null) {
						UPDATE_DB_ENTRY_STATEMENT.bindNull(2);
						logger.warn("Warning! Updating cache entry whose type is NULL. This entry cannot be removed by type / type wildcard.");
					}
					else {
						UPDATE_DB_ENTRY_STATEMENT.bindString(2, entry.getType());
					}
					bindContent(UPDATE_DB_ENTRY_STATEMENT, 3, entry.getContent());
					// The key is bound last because it fills the WHERE placeholder, the fourth ?
					// in the UPDATE text.
					UPDATE_DB_ENTRY_STATEMENT.bindString(4, key);
					long rowId = UPDATE_DB_ENTRY_STATEMENT.executeUpdateDelete();
					UPDATE_DB_ENTRY_STATEMENT.clearBindings();
					if (logger.isLoggable(Level.FINE)) {
						logger.debug("Adding (update) entry with key: " + key + " returned row ID: " + rowId);
					}
				}
				perfLogStop(m);
			}
		}

	}

	@Override
	public synchronized CacheEntry getEntry(final String key) {

		CacheEntry entry = null;
		if (!database.isOpen()) {
			logger.warn("Warning! Database not opened. Cannot get entry. Returning null.");
		} else {
			if (key == null || key.length() == 0) {
				logger.warn("Warning! Key is null, cannot return entry. Returning null.");
			} else {
				final Measurement m = perfLogStartReadAccess("DB get entry with key={0}", key);
				final Cursor cursor = database.query("cache_entry",
						new String[] { "exp_time", "type", "content" },
						"key = ?", new String[] { key }, null, null,
						null);
				if (cursor != null) {
					try {
						// The query matches the key exactly, so at most the first row is used.
						if (cursor.moveToFirst() && cursor.isFirst()) {
							// A row with no expiry time cannot be judged, so it is removed and
							// treated as a miss.
							if (cursor.isNull(0)) {
								removeEntry(key);
								return null;
							}
							long expirationTime = cursor.getLong(0);
							
							// A row is expired when its time is earlier than now, unless it is -1.
							// With now=2000, a time of 1500 is removed, 2000 is kept and -1 is
							// kept.
							if (!(expirationTime >= System.currentTimeMillis()) && expirationTime != -1) {
								removeEntry(key);
								return null;
							}
	
							// Successfully retrieve entry
							entry = createEntry();
							entry.setExpTime(cursor.getLong(0));
							entry.setType(cursor.getString(1));
							// Content that cannot be restored comes back as null inside a non-null
							// entry.
							entry.setContent(convertByteArrayToContent(cursor.getBlob(2)));
						}
					} finally {
						if (cursor != null) {
							cursor.close();
						}
						perfLogStop(m);
					}
				}
			}
		}
		return entry;
	}

	@Override
	public synchronized void clear() {

		if (!database.isOpen()) {
			logger.warn("Warning! Database not opened. Cannot clear database cache.");
		}
		else {
			final Measurement m = perfLogStartWriteAccess("Clear", null);
			long count = CLEAR_DB_STATEMENT.executeUpdateDelete();
			if (logger.isLoggable(Level.FINE)) {
				logger.debug("Clearing cache_entry returned: " + count);
			}
			secret = null;
			perfLogStop(m);
		}
	}

	/**
	 * Creates a 256-bit AES key, or returns null if AES is unavailable.
	 */
	private SecretKey generateSecretKey() {
		SecretKey skey = null;
		try {
			KeyGenerator kgen = KeyGenerator.getInstance(AES);
			kgen.init(256);
			skey = kgen.generateKey();
		} catch (NoSuchAlgorithmException e) {
			logger.error("Error generating Secret Key", e);
		}
		return skey;
	}
	
	/**
	 * Method used to compile and return a performance measurement object. This
	 * method returns a read performance measurement.
	 * 
	 * @param message
	 *            The message format to be passed to the measurement. See {@link MessageFormat} for the format
	 * @param arguments
	 *            The list of arguments to be put in the formatted message {@link MessageFormat} for how the format works
	 * @return A {@link Measurement} object which represents the performance measurement to be
	 *         stopped by the Performance logger.
	 */
	private final static Measurement perfLogStartReadAccess(String message, final Object... arguments) {
		return PerformanceLogger.getInstance().startMeasurement(MeasurementType.PersistenceRead, message, arguments);
	}

	/**
	 * Method used to stop performance measurement and log it into the Performance log.
	 * 
	 * @param measurement
	 *            The {@link Measurement} object which represents the performance measurement to
	 *            be stopped by the Performance logger.
	 */
	private final static void perfLogStop(Measurement measurement) {
		PerformanceLogger.getInstance().stopMeasurement(measurement, null, null);
	}
	
	/**
	 * Method used to compile and return a performance measurement object. This
	 * method returns a write performance measurement.
	 * 
	 * @param message
	 *            The message format to be passed to the measurement. See {@link MessageFormat} for the format
	 * @param arguments
	 *            The list of arguments to be put in the formatted message {@link MessageFormat} for how the format works
	 * @return A {@link Measurement} object which represents the performance measurement to be
	 *         stopped by the Performance logger.
	 */
	private final static Measurement perfLogStartWriteAccess(String message, final Object... arguments) {
		return PerformanceLogger.getInstance().startMeasurement(MeasurementType.PersistenceWrite, message, arguments);
	}

	/**
	 * Deletes the file without going through the synchronized methods and without closing the
	 * helper first.
	 */
	public void deleteCacheDatabaseFile() {
		dbHelper.deleteDatabaseFile(database);
		logger.debug("Deleted cache database file.");
	}

	@Override
	public synchronized void removeEntryForWildcard(String wildCard) {
		if (!database.isOpen()) {
			logger.warn("Warning! Database not opened. Cannot remove entries for wild card.");
		}
		else {
			if (wildCard == null) {
				logger.warn("Warning! Wild card is null. Cannot remove entries for wild card.");
			}
			else {
				final Measurement m = perfLogStartWriteAccess("DB remove Entry for Wildcard {0}", wildCard);
				// With the wildcard "patient", the pattern becomes "%patient%", which matches keys
				// such as "patient_42" and "old_patient".
				final String wildCardString = "%" + wildCard + "%";
				DELETE_DB_ENTRY_FOR_KEY_WILDCARD_STATEMENT.bindString(1, wildCardString);
				int count = DELETE_DB_ENTRY_FOR_KEY_WILDCARD_STATEMENT.executeUpdateDelete();
				DELETE_DB_ENTRY_FOR_KEY_WILDCARD_STATEMENT.clearBindings();
				if (logger.isLoggable(Level.FINE)) {
					logger.debug("Remove entry for wildcard \"" + wildCard + "\" removed " + count + " cache entries.");
				}
				perfLogStop(m);
			}
		}
	}
	
	@Override
	public void removeEntryForTypeWildcard(String wildCard) {
		if (!database.isOpen()) {
			logger.warn("Warning! Database not opened. Cannot remove entries for type wild card.");
		}
		else {
			if (wildCard == null) {
				logger.warn("Warning! Wild card is null. Cannot remove entries for type wild card.");
			}
			else {
				final Measurement m = perfLogStartWriteAccess("DB remove Entry for Wildcard {0}", wildCard);
				// With the wildcard "lab", every row whose type contains "lab" is removed.
				final String wildCardString = "%" + wildCard + "%";
				DELETE_DB_ENTRY_FOR_TYPE_WILDCARD_STATEMENT.bindString(1, wildCardString);
				final int count = DELETE_DB_ENTRY_FOR_TYPE_WILDCARD_STATEMENT.executeUpdateDelete();
				DELETE_DB_ENTRY_FOR_TYPE_WILDCARD_STATEMENT.clearBindings();
				if (logger.isLoggable(Level.FINE)) {
					logger.debug("Remove entry for type wildcard \"" + wildCard + "\" removed " + count + "cache entries.");
				}
				perfLogStop(m);
			}
		}
	}
}
