/*
 * Declares an empty public class with no fields or methods.
 */
package com.bratator.utils.PlaceGoogle;

public class GestionXmlGooglePlace
{
}
