package io.landedor.ui
