/*
 * Contract for getting a username and submitting a request map.
 */
package com.braravel;

import java.util.HashMap;

public interface CommitInterface {
    public String getUsername();
    public void commitMsg(HashMap<String, Object> req_map);
}
