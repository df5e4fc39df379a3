package com.quatator.cache.serialization;

import com.quatator.key.MultiPartKey;
import com.quatator.shared.APException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Stores an item by Java serialization in a file of a cache folder, named by the item's key.
 *
 * @param <T> the type of the item
 */
public class Serializer<T> implements ISerializer<T> {

	private final MultiPartKey key;
	private final File file;

	/**
	 * @param key the key of the item
	 * @param directory the folder of the file
	 */
	public Serializer(MultiPartKey key, File directory) {
		this.key = key;
		this.file = new File(directory, getNormalizedId(key) + ".ser");
	}

	/**
	 * @param key a key
	 * @return the key's text in a form usable as a file name; different keys give different ids
	 */
	public static String getNormalizedId(MultiPartKey key) {
		try {
			return URLEncoder.encode(key.asString(), "UTF-8").replace("*", "%2A");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public MultiPartKey getKey() {
		return this.key;
	}

	@Override
	public void write(T item) throws APException {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(this.file)));
			try {
				out.writeObject(item);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new APException("Cached item " + this.key + " cannot be written to " + this.file + ": " + e, e);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public T read() throws APException {
		try {
			FileInputStream fileIn = new FileInputStream(this.file);
			ObjectInputStream in;
			try {
				in = new ObjectInputStream(new BufferedInputStream(fileIn));
			} catch (IOException e) {
				fileIn.close();
				throw e;
			}
			try {
				return (T) in.readObject();
			} finally {
				in.close();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new APException("Cached item " + this.key + " cannot be read from " + this.file + ": " + e, e);
		}
	}

	@Override
	public void delete() {
		if (this.file.exists() && !this.file.delete()) {
			this.file.deleteOnExit();
		}
	}
}
