/*
 * Holds one contact's name and one phone number, derives a URI and a user name from the number,
 * and supplies a comparator that orders entries by name and then by the digits of the number.
 */
package ru.tellevan.android.mttphone.contacts;

import java.util.Comparator;

import ru.tellevan.android.mttphone.TelephoneNumber;
import ru.tellevan.android.mttphone.core.MTTUri;

public class ContactPhone {

	/**
	 * A tie on name is broken by digits only, so "+7 (495) 1" and "74951" both clean to "74951"
	 * and compare equal. Names and numbers must be non-null.
	 */
	public static final Comparator<ContactPhone> BY_NAME_COMPARATOR = new Comparator<ContactPhone>() {

		@Override
		public int compare(ContactPhone lhs, ContactPhone rhs) {
			String lName = lhs.getName();
			String rName = rhs.getName();
			int res = lName.compareTo(rName);
			if (res == 0) {
				String lPhone = getCleanNumber(lhs.getPhone());
				String rPhone = getCleanNumber(rhs.getPhone());
				res = lPhone.compareTo(rPhone);
			}
			return res;
		}
	};

	private final String name;
	private final String phone;

	/**
	 * Удаляет из номера все символы, кроме цифр
	 * */
	private static String getCleanNumber(String n) {
		return n.replaceAll("[^0-9]", "");
	}

	public ContactPhone(String name, String phone) {
		this.name = name;
		this.phone = phone;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getUri() {
		return MTTUri.uriFromPhone(phone);
	}

	public String getUsername() {
		return TelephoneNumber.uniformNoPlus(phone);
	}
}
