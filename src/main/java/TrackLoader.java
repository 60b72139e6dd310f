/*
 * Builds a closed track from a binary resource and answers position queries on it. load reads the
 * nodes and the per-node width, height and UV tables, optionally reversing the driving direction,
 * then links the nodes into a ring and derives their frames and slopes. It then meshes the track
 * section by section through computeRingPoints and buildMesh, places items and sprites per
 * section, and derives edge data from the bounds that buildMesh stored on the nodes. findNode,
 * checkBoundary and wrapDelta then work on the finished ring.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class TrackLoader {
	int sectionCount = 0;
	int nodeCount = 0;
	int halfNodeCount = 0;
	MainGameCanvas canvas;
	int nodesPerSection;
	/**
	 * Row of segments that the next buildMesh call fills; each call advances it by one, so
	 * sections must be built in order from 0.
	 */
	int currentSection = 0;
	/**
	 * For each section, column 0 holds the mesh of stripes flagged 0 and column 1 the mesh of
	 * stripes flagged 1; either stays null when no stripe qualifies.
	 */
	Model[][] segments;
	TextureAppearance leftAppearance;
	TextureAppearance rightAppearance;
	TextureAppearance objectAppearance;
	TextureAppearance[] appearances;
	/**
	 * Indexed [entry][corner][u or v], with v stored as 127 minus the file value.
	 */
	byte[][][] uvTable = null;
	byte[] flagTable = null;
	public byte itemCount = 0;
	Model itemModel;
	Vector[] items;
	Vector[] itemParts;
	Vector[] objects;
	TrackNode[] nodes;

	public TrackLoader(MainGameCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Reads the stream strictly in order, so each block must be consumed in full even where its
	 * values are dropped. Any exception is caught at the end, which leaves the fields as far as
	 * they were filled.
	 */
	public final void load(String path, boolean reversed) throws IOException {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
			canvas.setLoadingBar(10);
			int i = 0;
			int j = 0;
			int k = 0;
			// Skips a 12-byte header; the byte read after the node count is skipped too.
			in.skipBytes(12);
			canvas.setLoadingBar(20);
			nodeCount = in.readInt();
			in.readByte();
			halfNodeCount = nodeCount / 2;
			nodes = new TrackNode[nodeCount];
			float[] blendData = new float[nodeCount];
			// File node i goes to slot nodeCount-1-i, and its blend b becomes 1-b, mirrored like the
			// widths below.
			if (reversed) {
				for (i = 0; i < nodeCount; ++i) {
					k = nodeCount - i - 1;
					nodes[k] = new TrackNode();
					nodes[k].position[0] = (in.readFloat());
					nodes[k].position[1] = (in.readFloat());
					nodes[k].position[2] = (in.readFloat());
					blendData[k] = 1.0F - in.readFloat();
				}
			} else {
				for (i = 0; i < nodeCount; ++i) {
					nodes[i] = new TrackNode();
					nodes[i].position[0] = (in.readFloat());
					nodes[i].position[1] = (in.readFloat());
					nodes[i].position[2] = (in.readFloat());
					blendData[i] = in.readFloat();
				}
			}
			// There are ten nodes per section, so 200 nodes give 20 sections of 10. Fewer than 10
			// nodes make sectionCount 0, and the next division throws. Nodes left over after the
			// last full section form one more, shorter section: 205 nodes give 21.
			sectionCount = nodeCount / 10;
			canvas.setLoadingBar(25);
			nodesPerSection = nodeCount / sectionCount;
			sectionCount = (nodeCount + nodesPerSection - 1) / nodesPerSection;
			i = in.readInt();
			uvTable = new byte[i][4][2];
			flagTable = new byte[i];
			byte[][] widthData = new byte[nodeCount][5];
			byte[][] yData = new byte[nodeCount][4];
			byte[][] uvIndexData = new byte[nodeCount][5];
			for (k = 0; k < i; ++k) {
				flagTable[k] = in.readByte();
				// Each entry is a flag byte and four u,v pairs; the third pair is stored as corner
				// 3 and the fourth as corner 2.
				uvTable[k][0][0] = in.readByte();
				uvTable[k][0][1] = (byte) (127 - in.readByte());
				uvTable[k][1][0] = in.readByte();
				uvTable[k][1][1] = (byte) (127 - in.readByte());
				uvTable[k][3][0] = in.readByte();
				uvTable[k][3][1] = (byte) (127 - in.readByte());
				uvTable[k][2][0] = in.readByte();
				uvTable[k][2][1] = (byte) (127 - in.readByte());
			}
			int[] intData;
			intData = new int[2];
			intData[0] = (in.readInt());
			intData[1] = (in.readInt());
			canvas.setLoadingBar(30);
			if (reversed) {
				// Reversal also mirrors each node's five widths across the track, so file index i
				// lands in 4 - i, and the four heights land in 3 - i; negative widths are kept as
				// their magnitude.
				for (int m = 0; m < nodeCount; ++m) {
					k = nodeCount - m - 1;
					for (i = 0; i < 5; ++i) {
						j = 5 - i - 1;
						widthData[k][j] = (in.readByte());
						if (widthData[k][j] < 0) {
							widthData[k][j] = (byte) (-widthData[k][j]);
						}
					}
				}
				for (int m = 0; m < nodeCount; ++m) {
					k = nodeCount - m - 1;
					for (i = 0; i < 4; ++i) {
						j = 5 - i - 2;
						yData[k][j] = in.readByte();
					}
				}
				// File node i goes to slot (2n - 2 - i) mod n, one place off the position
				// mirroring, with its five indices reversed. For n = 5, file nodes 0 to 4 land in
				// slots 3, 2, 1, 0 and 4.
				for (i = 0; i < nodeCount; ++i) {
					k = 2 * nodeCount - i - 2;
					for (j = 0; j < 5; ++j) {
						uvIndexData[k % nodeCount][5 - j - 1] = (in.readByte());
					}
				}
			} else {
				for (i = 0; i < nodeCount; ++i) {
					for (j = 0; j < 5; ++j) {
						widthData[i][j] = (in.readByte());
						if (widthData[i][j] < 0) {
							widthData[i][j] = (byte) (-widthData[i][j]);
						}
					}
				}
				for (i = 0; i < nodeCount; ++i) {
					for (j = 0; j < 4; ++j) {
						yData[i][j] = in.readByte();
					}
				}
				for (i = 0; i < nodeCount; ++i) {
					for (j = 0; j < 5; ++j) {
						uvIndexData[i][j] = (in.readByte());
					}
				}
			}
			int sectionBit = 1;
			linkNodes();
			int m = 0;
			TrackNode node = nodes[0];
			for (; m < nodeCount; ++m) {
				// right = up × forward using world up, then up is recomputed as forward × right,
				// so the three axes end up mutually perpendicular before normalising.
				VectorMath.subtract(node.forward, node.next.position, node.position);
				VectorMath.normalize(node.forward);
				node.up[0] = 0.0F;
				node.up[1] = 1.0F;
				node.up[2] = 0.0F;
				VectorMath.cross(node.right, node.up, node.forward);
				VectorMath.cross(node.up, node.forward, node.right);
				VectorMath.normalize(node.right);
				VectorMath.normalize(node.up);
				// Every nodeCount / 6 nodes, that node and both its neighbours get the current
				// bit, which then doubles. With 200 nodes the step is 33, so nodes 0, 33, ..., 198
				// get bits 1 to 64.
				if (m % (nodeCount / 6) == 0) {
					node.previous.sectionFlags |= sectionBit;
					node.sectionFlags |= sectionBit;
					node.next.sectionFlags |= sectionBit;
					sectionBit <<= 1;
				}
				node = node.next;
			}
			canvas.setLoadingBar(40);
			m = 0;
			node = nodes[0];
			for (; m < nodeCount; ++m) {
				// localPosition is forward flattened and normalised; heightAt and findNode pass
				// it, together with localOffset, to dotOffset. slope is rise over run: forward
				// (0.6, 0.8, 0) gives 0.8 / 0.6 ≈ 1.33.
				node.localPosition[0] = node.forward[0];
				node.localPosition[1] = 0.0F;
				node.localPosition[2] = node.forward[2];
				VectorMath.normalize(node.localPosition);
				node.localOffset = VectorMath.negatedDot(node.localPosition, node.position);
				node.slope = gradientAt(node.forward);
				node = node.next;
			}
			leftAppearance = new TextureAppearance("_64", MainGameCanvas.textureFlags);
			rightAppearance = new TextureAppearance("_65", MainGameCanvas.textureFlags);
			canvas.setLoadingBar(41);
			float[][][] tempVerts = new float[nodesPerSection + 1][6][3];
			int tempIndex = 0;
			currentSection = 0;
			segments = new Model[sectionCount][2];
			canvas.setLoadingBar(50);
			int segmentStart = 0;
			int segmentIndex = 0;
			if (nodesPerSection != 1) {
				m = 0;
				for (; m < nodeCount; ++m) {
					computeRingPoints(
							nodes[m], 
							tempVerts[tempIndex], 
							blendData[m], 
							widthData[m], 
							yData[m]);
					tempIndex += 1;
					// At the end of a section, the ring of the following node closes it. For the
					// last section, which the last node ends, this wraps to node 0.
					if (segmentIndex == nodesPerSection - 1 || m == nodeCount - 1) {
						k = (m + 1) % nodeCount;
						computeRingPoints(
								nodes[k], 
								tempVerts[tempIndex], 
								blendData[k], 
								widthData[k], 
								yData[k]);
						canvas.setLoadingBar(50 + currentSection);
						buildMesh(
								segmentStart, 
								segmentStart + segmentIndex, 
								tempVerts, 
								-1, 
								uvIndexData);
						// Set to -1 so that the increment below restarts it at 0 for the next
						// section.
						segmentStart += segmentIndex + 1;
						segmentIndex = -1;
						tempIndex = 0;
					}
					segmentIndex += 1;
				}
			} else {
				// Here every node is its own section and two ring slots alternate. tempIndex names
				// the slot that holds the earlier ring, and the last call joins the final node to
				// node 0.
				computeRingPoints(
						nodes[0], 
						tempVerts[0], 
						blendData[0], 
						widthData[0], 
						yData[0]);
				m = 1;
				for (; m < nodeCount; ++m) {
					computeRingPoints(
							nodes[m], 
							tempVerts[1 - tempIndex], 
							blendData[m], 
							widthData[m], 
							yData[m]);
					buildMesh(
							m - 1, 
							m - 1, 
							tempVerts, 
							tempIndex, 
							uvIndexData);
					tempIndex = 1 - tempIndex;
				}
				k = 1 - tempIndex;
				computeRingPoints(
						nodes[0], 
						tempVerts[k], 
						blendData[0], 
						widthData[0], 
						yData[0]);
				buildMesh(
						m - 1, 
						m - 1, 
						tempVerts, 
						1 - k, 
						uvIndexData);
			}
			// buildMesh reads these, so all meshing must finish before they are dropped here.
			uvTable = null;
			flagTable = null;
			leftAppearance = null;
			rightAppearance = null;
			canvas.setLoadingBar(66);
			objectAppearance = new TextureAppearance("_74", MainGameCanvas.textureFlags + 18);
			canvas.setLoadingBar(67);
			itemModel = new Model(
					"_" + Integer.toHexString(144), 
					objectAppearance);
			itemCount = in.readByte();
			items = new Vector[sectionCount];
			itemParts = new Vector[sectionCount];
			for (m = 0; m < itemCount; ++m) {
				// Each record is a type byte, then x, y, z, pitch, yaw and roll as floats, then a
				// node index int. Only type 0 is placed, but every record is read in full.
				byte itemType = in.readByte();
				float x = in.readFloat();
				float y = in.readFloat();
				float z = in.readFloat();
				float pitch = in.readFloat();
				float yaw = in.readFloat();
				float roll = in.readFloat();
				k = in.readInt();
				if (itemType == 0) {
					if (reversed) {
						k = nodeCount - k - 1;
					}
					// Items are grouped by the section of their node: with 10 nodes per section,
					// node 57 goes to section 5.
					i = k / nodesPerSection;
					if (items[i] == null) {
						items[i] = new Vector();
						itemParts[i] = new Vector();
					}
					items[i].addElement(new Model(
							itemModel, 
							objectAppearance));
					itemParts[i].addElement(new TransformHelper());
					TransformHelper part = (TransformHelper) itemParts[i].lastElement();
					if (itemType == 0 && reversed) {
						// Angles are in radians: reversal adds a half turn to yaw, and 57.3
						// approximates 180 / π to give the degrees M3G expects.
						yaw = (float) (yaw + Math.PI);
					}
					part.setEulerRotation(
							pitch * 57.3F, 
							yaw * 57.3F, 
							roll * 57.3F);
					part.setTranslation(x, y, z);
				}
			}
			int n = 0;
			m = (in.readByte());
			appearances = new TextureAppearance[m];
			int[] textureSizes = new int[m];
			for (n = 0; n < m; ++n) {
				// The texture is "_" plus characters 1 and 2 of the name, so each name needs at
				// least three characters; codes 41, 42 and 43 get size 64 and all others 32.
				String textureName = in.readUTF();
				appearances[n] = new TextureAppearance(
						"_" + textureName.substring(1, 3), 
						2);
				if (textureName.substring(1, 3).compareTo("41") != 0 && textureName.substring(1, 3).compareTo("42") != 0
						&& textureName.substring(1, 3).compareTo("43") != 0) {
					textureSizes[n] = 32;
				} else {
					textureSizes[n] = 64;
				}
			}
			byte objectCount = (in.readByte());
			objects = new Vector[sectionCount];
			for (n = 0; n < objectCount; ++n) {
				byte textureIndex = in.readByte();
				float x = in.readFloat();
				float y = in.readFloat();
				float z = in.readFloat();
				k = in.readInt();
				if (reversed) {
					k = nodeCount - k - 1;
				}
				i = k / nodesPerSection;
				if (objects[i] == null) {
					objects[i] = new Vector();
				}
				objects[i].addElement(new ShadowSprite(
						true, 
						appearances[textureIndex], 
						textureSizes[textureIndex], 
						x, y, z));
			}
			appearances = null;
			canvas.setLoadingBar(70);
			in.close();
			// Edge data comes from leftBound and rightBound, which buildMesh sets, so this must
			// follow meshing; a node whose centre stripe is flagged neither 0 nor 1 keeps zero
			// bounds.
			TransformHelper xformA = new TransformHelper();
			xformA.setIdentity();
			xformA.rotateY(90.0F);
			m = 0;
			node = nodes[0];
			for (; m < nodeCount; ++m) {
				// forwardEdge is the horizontal unit direction from this rightBound to the next
				// one, and leftEdge is that direction turned 90° about Y, so (0, 0, 1) becomes (1,
				// 0, 0). The loop below repeats this on leftBound with -90°.
				VectorMath.subtract(node.forwardEdge, node.next.rightBound, node.rightBound);
				node.forwardEdge[1] = 0.0F;
				VectorMath.normalize(node.forwardEdge);
				VectorMath.copy(node.leftEdge, node.forwardEdge);
				xformA.transformPoint(node.leftEdge);
				node.leftLimit = VectorMath.negatedDot(node.leftEdge, node.rightBound);
				node = node.next;
			}
			xformA.setIdentity();
			xformA.rotateY(-90.0F);
			m = 0;
			node = nodes[0];
			for (; m < nodeCount; ++m) {
				VectorMath.subtract(node.rightDirection, node.next.leftBound, node.leftBound);
				node.rightDirection[1] = 0.0F;
				VectorMath.normalize(node.rightDirection);
				VectorMath.copy(node.rightEdge, node.rightDirection);
				xformA.transformPoint(node.rightEdge);
				node.rightLimit = VectorMath.negatedDot(node.rightEdge, node.leftBound);
				node = node.next;
			}
			canvas.setLoadingBar(80);
		} catch (Exception exc) {
		}
	}

	/**
	 * Links the nodes into a ring in array order and sets each index; it needs at least two nodes,
	 * because it touches nodes[1] and nodes[nodeCount - 2].
	 */
	public final void linkNodes() {
		int i = 0;
		for (i = 1; i < nodeCount - 1; ++i) {
			nodes[i].previous = nodes[i - 1];
			nodes[i].next = nodes[i + 1];
			nodes[i].index = i;
		}
		nodes[0].previous = nodes[nodeCount - 1];
		nodes[0].next = nodes[1];
		nodes[0].index = 0;
		nodes[nodeCount - 1].previous = nodes[nodeCount - 2];
		nodes[nodeCount - 1].next = nodes[0];
		nodes[nodeCount - 1].index = nodeCount - 1;
	}

	/**
	 * Fills six points across the node, numbered 0 to 5 along right. blend splits widthValues[2]
	 * between points 2 and 3, both at node height: blend 0.25 with width 8 puts point 2 two units
	 * left and point 3 six units right. Points 4, 5 and 1, 0 step outward by the other widths,
	 * each at node height plus its own height byte.
	 */
	public final void computeRingPoints(TrackNode node, float[][] vertices, float blend, byte[] widthValues, byte[] heightValues) {
		float leftWidth = blend * (float) widthValues[2];
		float rightWidth = (1.0F - blend) * (float) widthValues[2];
		vertices[2][0] = node.position[0] - leftWidth * node.right[0];
		vertices[2][1] = node.position[1];
		vertices[2][2] = node.position[2] - leftWidth * node.right[2];
		vertices[3][0] = node.position[0] + rightWidth * node.right[0];
		vertices[3][1] = node.position[1];
		vertices[3][2] = node.position[2] + rightWidth * node.right[2];
		for (int i = 4; i < 6; ++i) {
			vertices[i][0] = vertices[i - 1][0] + (float) widthValues[i - 1] * node.right[0];
			vertices[i][1] = node.position[1] + (float) (short) heightValues[i - 2];
			vertices[i][2] = vertices[i - 1][2] + (float) widthValues[i - 1] * node.right[2];
		}
		for (int i = 1; i >= 0; --i) {
			vertices[i][0] = vertices[i + 1][0] - (float) widthValues[i] * node.right[0];
			vertices[i][1] = node.position[1] + (float) (short) heightValues[i];
			vertices[i][2] = vertices[i + 1][2] - (float) widthValues[i] * node.right[2];
		}
	}

	/**
	 * Emits the quads of nodes startIdx to endIdx into segments row currentSection; pass 0 takes
	 * stripes whose UV entry is flagged 0, and pass 1 those flagged 1. Each stripe spans two
	 * adjacent ring points on this ring and the next. It needs flagTable, uvTable and both
	 * appearances, so it only works inside load.
	 */
	public final void buildMesh(int startIdx, int endIdx, float[][][] ringData, int ringOffset, byte[][] uvIndices) {
		int vertexCount = 0;
		int uvCount = 0;
		int sideVertexCount = 0;
		short[] vertexBuffer = new short[60 * nodesPerSection];
		short[] uvBuffer = new short[40 * nodesPerSection];
		float sign = 1.5F;
		int node = 0;
		for (int pass = 0; pass < 2; ++pass) {
			int nextRing;
			// With ringOffset -1, consecutive slots of ringData are used starting at slot 0;
			// otherwise the two slots of a pair alternate, with ringOffset holding the earlier
			// ring.
			if (ringOffset == -1) {
				node = 0;
				nextRing = 1;
			} else {
				node = ringOffset;
				nextRing = 1 - ringOffset;
			}
			vertexCount = 0;
			uvCount = 0;
			int idx = startIdx;
			for (; idx <= endIdx; ++idx) {
				int safeIdx = 0;
				if (idx < nodeCount) {
					safeIdx = idx;
				} else {
					safeIdx = 0;
				}
				byte segCount = (byte) 0;
				for (int stripe = 0; stripe < 5; ++stripe) {
					int stripIndex = uvIndices[safeIdx][stripe];
					if (flagTable[stripIndex] == pass) {
						// The bit is the quad's position among this node's quads in this pass: the
						// first quad sets 1, the second 2.
						sideVertexCount = (byte) (1 << segCount);
						// Corners go in this order: point stripe + 1 on the next ring, then on
						// this ring, then point stripe on the next ring, then on this ring, each
						// scaled by 5 and truncated to short.
						vertexBuffer[vertexCount + 0] = (short) (5.0F * ringData[nextRing][stripe + 1][0]);
						vertexBuffer[vertexCount + 1] = (short) (5.0F * ringData[nextRing][stripe + 1][1]);
						vertexBuffer[vertexCount + 2] = (short) (5.0F * ringData[nextRing][stripe + 1][2]);
						// Stripes 3 and 4 use UV corners 2, 3, 0, 1, where stripes 0 to 2 use 0,
						// 1, 2, 3.
						if (stripe > 2) {
							uvBuffer[uvCount + 0] = (short) uvTable[stripIndex][2][0];
							uvBuffer[uvCount + 1] = (short) uvTable[stripIndex][2][1];
						} else {
							uvBuffer[uvCount + 0] = (short) uvTable[stripIndex][0][0];
							uvBuffer[uvCount + 1] = (short) uvTable[stripIndex][0][1];
						}
						vertexCount += 3;
						uvCount += 2;
						vertexBuffer[vertexCount + 0] = (short) (5.0F * ringData[node][stripe + 1][0]);
						vertexBuffer[vertexCount + 1] = (short) (5.0F * ringData[node][stripe + 1][1]);
						vertexBuffer[vertexCount + 2] = (short) (5.0F * ringData[node][stripe + 1][2]);
						// On the centre stripe both flag arrays take the bit, and leftBound is
						// this ring's point 3, read back from the truncated short and moved 1.5
						// units in along right with y zeroed; stripes 1 and 3 set only aFlags.
						if (stripe == 2) {
							nodes[safeIdx].aFlags[pass] |= sideVertexCount;
							nodes[safeIdx].bFlags[pass] |= sideVertexCount;
							nodes[safeIdx].leftBound[0] = (float) vertexBuffer[vertexCount + 0] / 5.0F - sign * nodes[safeIdx].right[0];
							nodes[safeIdx].leftBound[1] = 0.0F;
							nodes[safeIdx].leftBound[2] = (float) vertexBuffer[vertexCount + 2] / 5.0F - sign * nodes[safeIdx].right[2];
						} else if (stripe == 1 || stripe == 3) {
							nodes[safeIdx].aFlags[pass] |= sideVertexCount;
						}
						if (stripe > 2) {
							uvBuffer[uvCount + 0] = (short) uvTable[stripIndex][3][0];
							uvBuffer[uvCount + 1] = (short) uvTable[stripIndex][3][1];
						} else {
							uvBuffer[uvCount + 0] = (short) uvTable[stripIndex][1][0];
							uvBuffer[uvCount + 1] = (short) uvTable[stripIndex][1][1];
						}
						vertexCount += 3;
						uvCount += 2;
						vertexBuffer[vertexCount + 0] = (short) (5.0F * ringData[nextRing][stripe][0]);
						vertexBuffer[vertexCount + 1] = (short) (5.0F * ringData[nextRing][stripe][1]);
						vertexBuffer[vertexCount + 2] = (short) (5.0F * ringData[nextRing][stripe][2]);
						if (stripe > 2) {
							uvBuffer[uvCount + 0] = (short) uvTable[stripIndex][0][0];
							uvBuffer[uvCount + 1] = (short) uvTable[stripIndex][0][1];
						} else {
							uvBuffer[uvCount + 0] = (short) uvTable[stripIndex][2][0];
							uvBuffer[uvCount + 1] = (short) uvTable[stripIndex][2][1];
						}
						vertexCount += 3;
						uvCount += 2;
						vertexBuffer[vertexCount + 0] = (short) (5.0F * ringData[node][stripe][0]);
						vertexBuffer[vertexCount + 1] = (short) (5.0F * ringData[node][stripe][1]);
						vertexBuffer[vertexCount + 2] = (short) (5.0F * ringData[node][stripe][2]);
						if (stripe == 2) {
							// rightBound is point 2 moved 1.5 units in, so both bounds fall inside
							// a centre stripe wider than 3.
							nodes[safeIdx].rightBound[0] = (float) vertexBuffer[vertexCount + 0] / 5.0F + sign * nodes[safeIdx].right[0];
							nodes[safeIdx].rightBound[1] = 0.0F;
							nodes[safeIdx].rightBound[2] = (float) vertexBuffer[vertexCount + 2] / 5.0F + sign * nodes[safeIdx].right[2];
						}
						if (stripe > 2) {
							uvBuffer[uvCount + 0] = (short) uvTable[stripIndex][1][0];
							uvBuffer[uvCount + 1] = (short) uvTable[stripIndex][1][1];
						} else {
							uvBuffer[uvCount + 0] = (short) uvTable[stripIndex][3][0];
							uvBuffer[uvCount + 1] = (short) uvTable[stripIndex][3][1];
						}
						vertexCount += 3;
						uvCount += 2;
						++segCount;
					}
				}
				if (ringOffset == -1) {
					++node;
					++nextRing;
				} else {
					node = 1 - node;
					nextRing = 1 - node;
				}
			}
			// A pass that emitted nothing leaves its entry null; the arrays are trimmed to the
			// used length, and 0.2 is the reciprocal of the factor 5 applied above.
			if (vertexCount != 0) {
				short[] vertexSlice = new short[vertexCount];
				short[] uvSlice = new short[uvCount];
				System.arraycopy(vertexBuffer, 0, vertexSlice, 0, vertexCount);
				System.arraycopy(uvBuffer, 0, uvSlice, 0, uvCount);
				if (pass == 0) {
					segments[currentSection][pass] = new Model(
							vertexSlice, 0.2F, 
							null, null, 
							uvSlice, leftAppearance);
				} else {
					segments[currentSection][pass] = new Model(
							vertexSlice, 0.2F, 
							null, null, 
							uvSlice, rightAppearance);
				}
			}
		}
		currentSection += 1;
	}

	/**
	 * Returns rise over horizontal run: (0, 3, 4) gives 3 / 4 = 0.75.
	 */
	public final float gradientAt(float[] vector) {
		float[] d = new float[3];
		d[0] = vector[0];
		d[1] = 0.0F;
		d[2] = vector[2];
		return vector[1] / VectorMath.length(d);
	}

	/**
	 * Walks from hint, or from node 0 when hint is null, forward if the hint's dotOffset value at
	 * point is non-negative and backward otherwise. It stops at a node whose value is non-negative
	 * and whose successor's value is negative; outDist[0] gets that node's value.
	 */
	public final TrackNode findNode(TrackNode hint, float[] point, float[] outDist) {
		float dist = 0.0F;
		if (hint == null) {
			hint = nodes[0];
		}
		dist = VectorMath.dotOffset(hint.localPosition, hint.localOffset, point);
		outDist[0] = dist;
		if (dist >= 0.0F) {
			for (;;) {
				dist = VectorMath.dotOffset(hint.next.localPosition, hint.next.localOffset, point);
				if (dist < 0.0F) {
					break;
				}
				hint = hint.next;
				outDist[0] = dist;
			}
		} else {
			do {
				hint = hint.previous;
				dist = VectorMath.dotOffset(hint.localPosition, hint.localOffset, point);
			} while (!(dist >= 0.0F));
			outDist[0] = dist;
		}
		return hint;
	}

	/**
	 * Tests the horizontal position of point against the left edge first, then the right edge.
	 * When outside, outOffset gets the edge vector times the negated dotOffset value, outBoundary
	 * gets the edge and outDir the direction along it, and the result is -1 or 1; 0 means inside
	 * both and leaves the outputs untouched.
	 */
	public final int checkBoundary(TrackNode node, float[] point, float[] outOffset, float[] outBoundary, float[] outDir) {
		float dist = 0.0F;
		float[] p = new float[4];

		p[0] = point[0];
		p[1] = 0.0F;
		p[2] = point[2];
		p[3] = 1.0F;

		if ((dist = VectorMath.dotOffset(node.leftEdge, node.leftLimit, p)) < 0.0F) {
			VectorMath.scale(outOffset, node.leftEdge, -dist);
			VectorMath.copy(outBoundary, node.leftEdge);
			VectorMath.copy(outDir, node.forwardEdge);
			return -1;
		}
		if ((dist = VectorMath.dotOffset(node.rightEdge, node.rightLimit, p)) < 0.0F) {
			VectorMath.scale(outOffset, node.rightEdge, -dist);
			VectorMath.copy(outBoundary, node.rightEdge);
			VectorMath.copy(outDir, node.rightDirection);
			return 1;
		}
		return 0;
	}

	/**
	 * Returns a - b as the shorter signed step around the ring: with 200 nodes, a = 5 and b = 195
	 * give -190, which wraps to 10; a difference of exactly ±100 stays as it is.
	 */
	public final int wrapDelta(int a, int b) {

		int delta = a - b;
		if (delta > nodeCount / 2) {
			delta -= nodeCount;
		} else if (delta < -(nodeCount / 2)) {
			delta += nodeCount;
		}
		return delta;
	}
}
