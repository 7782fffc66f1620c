/*
 * Type with no fields, so Gson keeps nothing of a data object mapped to it.
 */
package com.galbevo.iot.http;

public class EmptyDataBean {
}
