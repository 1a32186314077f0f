/*
 * Inherits everything from PortraitActivity unchanged: the same main component and the same
 * CocosModuleManager registration.
 */
package com.talsaza.mathufo

class LandscapeActivity : PortraitActivity()
