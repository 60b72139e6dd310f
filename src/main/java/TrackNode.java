// One sample along the track centreline.
// position[]             - world XYZ
// right/up/forward[]     - local coordinate frame
// slope                  - gradient used by heightAt()
// leftEdge[]/rightEdge[] - boundary planes used for wall clamping
// previous/next          - circular doubly-linked list
// sectionFlags           - visibility group bits
//
// heightAt(): height at a point from its projection along the node's
//   horizontal direction and the node's slope.
public final class TrackNode {
	float[] position = {
		0.0F, 0.0F, 0.0F
	};
	float[] right = {
		0.0F, 0.0F, 0.0F
	};
	float[] up = {
		0.0F, 0.0F, 0.0F
	};
	float[] forward = {
		0.0F, 0.0F, 0.0F
	};
	float slope = 0.0F;
	float[] localPosition = {
		0.0F, 0.0F, 0.0F
	};
	float localOffset = 0.0F;
	float[] leftEdge = {
		0.0F, 0.0F, 0.0F
	};
	float leftLimit = 0.0F;
	float[] rightEdge = {
		0.0F, 0.0F, 0.0F
	};
	float rightLimit = 0.0F;
	float[] leftBound = {
		0.0F, 0.0F, 0.0F
	};
	float[] rightBound = {
		0.0F, 0.0F, 0.0F
	};
	float[] rightDirection = {
		0.0F, 0.0F, 0.0F
	};
	float[] forwardEdge = {
		0.0F, 0.0F, 0.0F
	};
	int index = 0;
	TrackNode next;
	TrackNode previous;
	int sectionFlags = 0;
	/**
	 * Indexed by mesh pass 0 or 1. The bits are set by TrackLoader.buildMesh.
	 */
	byte[] aFlags = {
		0, 0
	};
	byte[] bFlags = {
		0, 0
	};

	/**
	 * The distance is signed along the horizontal direction, so on an uphill slope points behind
	 * the node lie lower.
	 */
	public final float heightAt(float[] worldPos) {
		float dist = VectorMath.dotOffset(this.localPosition, this.localOffset, worldPos);
		return this.position[1] + dist * this.slope;
	}
}
