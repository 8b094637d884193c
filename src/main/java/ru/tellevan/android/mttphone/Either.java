/*
 * Pair of two optional values of types A and B, where a side counts as present only when it is
 * non-null. The list methods keep the present A or B values from a list of such pairs, in list
 * order.
 */
package ru.tellevan.android.mttphone;

import java.util.ArrayList;
import java.util.List;

public class Either<A, B> {
	private A a;
	private B b;
	
	public Either(A a, B b) {
		this.a = a;
		this.b = b;
	}
	
	/**
	 * Instance method that ignores this object's values and returns a new pair holding only a.
	 */
	public Either<A, B> makeA(A a) {
		return new Either<A, B>(a, null);
	}
	
	public Either<A, B> makeB(B b) {
		return new Either<A, B>(null, b);
	}
	
	public boolean isA() {
		return a != null;
	}
	
	public boolean isB() {
		return b != null;
	}
	
	public A getA() {
		return a;
	}
	
	public B getB() {
		return b;
	}
	
	public List<A> getA(List<Either<A, B>> list) {
		List<A> result = new ArrayList<A>();
		
		for (Either<A, B> current : list) {
			if (current.isA()) { result.add(current.getA()); }
		}
		
		return result;
	}
	
	public List<B> getB(List<Either<A, B>> list) {
		List<B> result = new ArrayList<B>();
		
		for (Either<A, B> current : list) {
			if (current.isB()) { result.add(current.getB()); }
		}
		
		return result;
	}
}
