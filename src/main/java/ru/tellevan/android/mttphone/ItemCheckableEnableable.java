package ru.tellevan.android.mttphone;

/**
 * A named list row that can be checked and can be enabled or disabled.
 */
public class ItemCheckableEnableable {
	private String name;
	private boolean checked;
	private boolean enabled;

	public ItemCheckableEnableable(String name, boolean checked, boolean enabled) {
		this.name = name;
		this.checked = checked;
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}

	public boolean getChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean getEnabled() {
		return enabled;
	}
}
