// Stand-in for Minecraft 1.20.1 (com.mojang.math.Axis), not Mojang's code.
package com.mojang.math;

import org.joml.Quaternionf;

public interface Axis {

    Axis f_252529_ = a -> new Quaternionf().rotationX(a); // XP
    Axis f_252436_ = a -> new Quaternionf().rotationY(a); // YP

    Quaternionf rotation(float radians);

    /** rotationDegrees */
    default Quaternionf m_252977_(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
