/*
 * Models one slide-menu row, and the constructor chosen sets its shape: an entry named by
 * resources, a header, or a server link with both resource ids 0. The identity fields are final,
 * while selected and notifications change later and are read by MenuListAdapter each time it draws
 * the row.
 */
package com.dalnetix.drivesmart.slidemenu;

import com.dalnetix.drivesmart.model.AxaLink;

/**
 * One row of the slide menu: a screen or app entry named by a string resource, a section header,
 * or an app/link downloaded from the server (title id 0, shown by the link's name).
 */
public class MenuItem {

	private final int titleResourceId;
	private final int iconResourceId;
	private final boolean header;
	private final AxaLink axaLink;
	private boolean hidden;
	private boolean selected;
	private int notifications;

	/**
	 * A plain entry, never a header.
	 */
	public MenuItem(int titleResourceId, int iconResourceId) {
		this(titleResourceId, iconResourceId, false);
	}

	public MenuItem(int titleResourceId, int iconResourceId, boolean header) {
		this.titleResourceId = titleResourceId;
		this.iconResourceId = iconResourceId;
		this.header = header;
		this.axaLink = null;
	}

	/**
	 * A title and icon of 0 mean "none": the adapter shows the link's name in place of a title and
	 * clears the icon when the id is 0.
	 */
	public MenuItem(AxaLink axaLink) {
		this.titleResourceId = 0;
		this.iconResourceId = 0;
		this.header = false;
		this.axaLink = axaLink;
	}

	public int getTitleResourceId() {
		return titleResourceId;
	}

	public int getIconResourceId() {
		return iconResourceId;
	}

	public boolean isHeader() {
		return header;
	}

	public AxaLink getAxaLink() {
		return axaLink;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getNotifications() {
		return notifications;
	}

	/**
	 * Shown as a counter only when above 0; 0 or a negative count hides it.
	 */
	public void setNotifications(int notifications) {
		this.notifications = notifications;
	}
}
