/*
 * Declares an empty public final class with no members or behavior.
 */
package kr.torrelin.gyejwachat;

public final class NotiText$$ExternalSyntheticBackport0 {}
