package com.galnorix.utils.hash;

public interface IHasher {
    String hash(String s);
}
