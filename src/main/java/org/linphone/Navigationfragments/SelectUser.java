package org.linphone.Navigationfragments;

/**
 * One contact row: name, phone number and photo URI (null when the contact has none).
 */
public class SelectUser {

    String name, phone, thumb;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }
}
