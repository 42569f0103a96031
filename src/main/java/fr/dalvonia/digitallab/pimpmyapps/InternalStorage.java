/*
 * Saves one object per key as a private app file using Java serialization and reads it back. The
 * key is the file name, so writing a key again replaces the earlier object. The tests use it for
 * the "bookmarks" and "apps" lists.
 */
package fr.dalvonia.digitallab.pimpmyapps;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Garde un objet sérialisable par clé dans les fichiers privés de l'application.
 * Lire une clé jamais écrite lève une IOException (FileNotFoundException).
 */
public final class InternalStorage {

	private InternalStorage() {
	}

	public static void writeObject(Context context, String key, Object object) throws IOException {
		FileOutputStream fos = context.openFileOutput(key, Context.MODE_PRIVATE);
		ObjectOutputStream oos = new ObjectOutputStream(fos);
		oos.writeObject(object);
		// Closing the object stream also closes the file stream beneath it and flushes the
		// serialized bytes.
		oos.close();
	}

	public static Object readObject(Context context, String key) throws IOException, ClassNotFoundException {
		FileInputStream fis = context.openFileInput(key);
		ObjectInputStream ois = new ObjectInputStream(fis);
		Object object = ois.readObject();
		ois.close();
		return object;
	}
}
