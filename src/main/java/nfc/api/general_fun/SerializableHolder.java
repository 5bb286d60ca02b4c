/*
 * Wraps one Serializable value in a serializable object; get returns that same reference.
 */
package nfc.api.general_fun;

import java.io.Serializable;

public class SerializableHolder implements Serializable {
	private static final long serialVersionUID = 2015102821L;
	private Serializable content;

	public Serializable get() {
		return content;
	}

	public SerializableHolder(Serializable content) {
		this.content = content;
	}
}
