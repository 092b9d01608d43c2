/*
 * Checked exception with no message or cause, so callers must catch or declare it.
 */
package com.ralroza.recorder.model;

public class InvalidInputException extends Exception {
}
