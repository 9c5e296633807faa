package com.quasano.pictwitter;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.quasano.pictwitter.permission.C2D_MESSAGE";
    }
}
