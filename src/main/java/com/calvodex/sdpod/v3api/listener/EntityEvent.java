package com.calvodex.sdpod.v3api.listener;

/**
 * A write of a record, as the listeners' hooks receive it (no job here raises one).
 */
public class EntityEvent {
}
