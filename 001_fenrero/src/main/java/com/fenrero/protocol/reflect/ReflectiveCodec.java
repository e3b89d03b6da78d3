/*
 * Implements ValueCodec by reflection. Decoding builds a new ObjectDecoder for each call, because
 * it holds the input buffer and per-graph state. Encoding reuses one ObjectGraphEncoder per
 * ClassNameMapper from a shared cache. weakKeys makes the cache compare mappers by identity and
 * drop an entry once its mapper is no longer otherwise reachable.
 */
package com.fenrero.protocol.reflect;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.fenrero.protocol.BufferReader;
import com.fenrero.protocol.BufferWriter;
import com.fenrero.codec.ClassNameMapper;
import com.fenrero.codec.ValueCodec;

public final class ReflectiveCodec implements ValueCodec {
	private static final LoadingCache<ClassNameMapper, ObjectGraphEncoder> CACHE = CacheBuilder.newBuilder()
        .weakKeys()
        .build(
            new CacheLoader<ClassNameMapper, ObjectGraphEncoder>() {
            	@Override
         		public final ObjectGraphEncoder load(final ClassNameMapper aMapper) {
        	    	return new ObjectGraphEncoder(aMapper);
         		}
            }
        );
	public ReflectiveCodec() {
		super();
	}
	@Override
	public final Object decode(ClassNameMapper aResolver,final BufferReader anInputStream){
		return new ObjectDecoder(anInputStream, aResolver).decode();
	}
	@Override
	public final void encode(Object anValue,ClassNameMapper aResolver,BufferWriter anOutput){
		CACHE.getUnchecked(aResolver).encode(anValue, anOutput);
	}
}
