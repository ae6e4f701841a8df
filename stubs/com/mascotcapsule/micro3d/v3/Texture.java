// Stand-in for the MascotCapsule micro3D v3 API: no renderer is rebuilt; it keeps what it is given and draws nothing.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Texture {
	private final boolean forModel;

	public Texture(String name, boolean forModel) throws IOException {
		if (getClass().getResourceAsStream(name) == null)
			throw new IOException("no texture " + name);
		this.forModel = forModel;
	}
}
