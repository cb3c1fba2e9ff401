/*
 * Marker type for payloads that the transfer serializers encode polymorphically.
 */
package io.landedor.editor.transfer

interface TransferData
