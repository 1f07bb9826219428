package com.calvodex.sdpod.v3api;

/**
 * The paging and search of a list call (the list hooks here take it, none reads it).
 */
public class ListInfo {
}
