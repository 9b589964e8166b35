/*
 * Serializable holder for a user's id, first and last name, email and link.
 */
package com.minerix.beans;

import java.io.Serializable;

public class User implements Serializable {

    public String id;
    public String first_name;
    public String last_name;
    public String email;
    public String link;

}
