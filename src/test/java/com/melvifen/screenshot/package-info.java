/* NATIVE graphics: the capture's Image planes and the grid's decoded PNGs need real bitmaps. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.melvifen.screenshot;

import org.robolectric.annotation.GraphicsMode;
