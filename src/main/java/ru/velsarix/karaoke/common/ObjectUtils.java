/*
 * Converts an object to bytes with Java serialization and back again. On reading, each class named
 * in the stream is checked against MESSAGE_CLASSES before it is resolved, and the first name
 * outside the set ends the read with an InvalidClassException.
 */
package ru.velsarix.karaoke.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ru.selvavio.interfaces.RequestSongItem;
import ru.selvavio.interfaces.SongItem;
import ru.velsarix.karaoke.nearby.NearbyData;

/**
 * Java serialization of the objects sent between devices (NearbyData).
 */
public class ObjectUtils {

	/** The classes a NearbyData message is made of; deserialize refuses any other class. */
	private static final Set<String> MESSAGE_CLASSES = new HashSet<>(Arrays.asList(
			NearbyData.class.getName(), NearbyData.RequestType.class.getName(), Enum.class.getName(),
			ArrayList.class.getName(), RequestSongItem.class.getName(), SongItem.class.getName(),
			Integer.class.getName(), Boolean.class.getName(), Number.class.getName()));

	/**
	 * The stream is closed before toByteArray because closing flushes ObjectOutputStream's
	 * buffered block data; without that the returned array could lack the end of the object.
	 */
	public static byte[] serialize(Object obj) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(out);
		try {
			os.writeObject(obj);
		} finally {
			os.close();
		}
		return out.toByteArray();
	}

	public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
		// resolveClass runs for every class descriptor in the stream, superclasses included, which
		// is why SongItem, Number and Enum are in the set beside the classes a message actually
		// holds.
		ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(data)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!MESSAGE_CLASSES.contains(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "not a class of a NearbyData message");
				}
				return super.resolveClass(desc);
			}
		};
		try {
			// The caller must cast the result. Truncated or malformed data surfaces as an
			// IOException, and a class outside the set surfaces as an InvalidClassException.
			return is.readObject();
		} finally {
			is.close();
		}
	}
}
