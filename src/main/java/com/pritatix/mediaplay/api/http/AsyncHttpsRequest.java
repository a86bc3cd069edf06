/*
 * Declares an empty public class in the API http package, with no members.
 */
package com.pritatix.mediaplay.api.http;

public class AsyncHttpsRequest {

}
