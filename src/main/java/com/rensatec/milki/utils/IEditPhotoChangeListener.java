/*
 * Declares an empty interface; implementers gain no methods from it.
 */
package com.rensatec.milki.utils;

public interface IEditPhotoChangeListener {
}
