package ru.velsarix.karaoke.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization of the objects sent between devices (NearbyData).
 */
public class ObjectUtils {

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
		ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(data));
		try {
			return is.readObject();
		} finally {
			is.close();
		}
	}
}
