/*
 * Pairs two values of independent types; both are set at construction and have no setters.
 */
package ru.tellevan.android.mttphone;

/**
 * Holds two values together.
 */
public class Tuple<A, B> {
	private A a;
	private B b;

	public Tuple(A a, B b) {
		this.a = a;
		this.b = b;
	}

	public A getA() {
		return a;
	}

	public B getB() {
		return b;
	}
}
