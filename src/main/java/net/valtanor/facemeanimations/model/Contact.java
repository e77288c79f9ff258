/*
 * Pairs a display name with a Birthday parsed from text. The Facebook constructor runs Friend's
 * reshaped birthday through the same parser, where an empty string gives an invalid 0/0/0
 * birthday.
 */
package net.valtanor.facemeanimations.model;

import java.io.Serializable;

public class Contact implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Birthday birthday;
    private final String name;

    public Contact(String name, String birthday) {
        this.name = name;
        this.birthday = new Birthday(birthday);
    }
    
    public Contact(FacebookManager.Friend facebookFriend) {
        this(facebookFriend.getName(), facebookFriend.getBirthday());
    }

    public String getName() {
        return name;
    }

    public Birthday getBirthday() {
        return birthday;
    }

    @Override
    public String toString() {
        return name + ", " + birthday.toString();
    }

}
