/*
 * Declares an empty public class in the API data package, with no members.
 */
package com.pritatix.mediaplay.api.data;

public class BaseApi {

}
