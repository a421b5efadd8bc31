/*
 * Holds claims plus an optional nested actor identity, and finds claims by type.
 */
package com.zallador.pg.security.saml;

import java.util.ArrayList;

public class ClaimsIdentity {

    ClaimsIdentity Actor;

    public ClaimsIdentity getActor() {
        return Actor;
    }

    public void setActor(ClaimsIdentity actor) {
        Actor = actor;
    }


    ArrayList<Claim> claims=new ArrayList<>();


    /**
     * Copies matching claims into a new list in insertion order, with type compared
     * case-insensitively, so "Role" finds "role"; a null type matches nothing.
     */
    public ArrayList findAll(String type)
    {
        ArrayList<Claim> result=new ArrayList<>();

        for(Claim cl: claims)
        {
            if(cl.getType().equalsIgnoreCase(type))
            result.add(cl);
        }

        return result;
    }


    /**
     * Appends without checking for duplicates, so adding one claim twice makes findAll return it
     * twice.
     */
    public void addClaims(Claim claim)
    {
        claims.add(claim);
    }
}
