/*
 * Another dataless singleton OriginalContent case; data object supplies equality and toString.
 */
package io.landedor.features.content

data object DeletedOriginalContent : OriginalContent
