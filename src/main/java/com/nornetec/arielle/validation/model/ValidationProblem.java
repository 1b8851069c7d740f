/*
 * Immutable value pairing a problem type with a message; equality and hash code both depend on
 * exactly these two fields, so instances behave consistently as keys in hash sets and maps.
 */
package com.nornetec.arielle.validation.model;

public class ValidationProblem {
	private final ValidationProblemType type;
	private final String                message;

	public ValidationProblem(ValidationProblemType type, String message) {
		super();
		this.type = type;
		this.message = message;
	}

	public ValidationProblemType getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "ValidationProblem [type=" + type + ", message=" + message + "]";
	}

	@Override
	public int hashCode() {
		// Folds in the message first and then the type, each as 31 * result + hash with null
		// counting as 0, so two objects that equals treats as equal, including two with null
		// messages, get the same hash.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((message == null) ? 0 : message.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ValidationProblem other = (ValidationProblem) obj;
		if (message == null) {
			if (other.message != null)
				return false;
		} else if (!message.equals(other.message))
			return false;
		if (type != other.type)
			return false;
		return true;
	}
}
