/*
 * Writes and reads Point2D, Rectangle2D and GeneralPath values on object streams as a tag int
 * followed by their coordinates, with a separate tag for null. Each read method must be called at
 * the same point as its matching write method. An unexpected tag raises ClassNotFoundException
 * naming the expected type. Points and rectangles keep double precision, while path coordinates
 * are stored as floats.
 */
package de.albetia.helper;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class SerializationHelper {
	/**
	 * These tags begin each record, and the readers compare against them to detect null or
	 * mismatched data.
	 */
	private static final int CLASS_NULL = 0xBEAF0000;
	private static final int CLASS_POINT2D = 0xBEAF0001;
	private static final int CLASS_RECTANGLE2D = 0xBEAF0002;
	private static final int CLASS_GENERALPATH = 0xBEAF0003;

	private SerializationHelper() {
		super();
	}

	public static void writePoint2D(ObjectOutput out, Point2D point)
			throws IOException {
		if (point == null)
			out.writeInt(CLASS_NULL);
		else {
			out.writeInt(CLASS_POINT2D);
			out.writeDouble(point.getX());
			out.writeDouble(point.getY());
		}
	}

	public static Point2D readPoint2D(ObjectInput in) throws IOException,
			ClassNotFoundException {
		switch (in.readInt()) {
		case CLASS_NULL:
			return null;

		case CLASS_POINT2D:
			// Java evaluates arguments left to right, so x is read before y, matching the write
			// order.
			return new Point2D.Double(in.readDouble(), in.readDouble());

		default:
			throw new ClassNotFoundException("java.awt.geom.Point2D");

		}
	}

	public static void writeRectangle2D(ObjectOutput out, Rectangle2D rect)
			throws IOException {
		if (rect == null)
			out.writeInt(CLASS_NULL);
		else {
			out.writeInt(CLASS_RECTANGLE2D);
			out.writeDouble(rect.getX());
			out.writeDouble(rect.getY());
			out.writeDouble(rect.getWidth());
			out.writeDouble(rect.getHeight());
		}
	}

	public static Rectangle2D readRectangle2D(ObjectInput in)
			throws IOException, ClassNotFoundException {
		switch (in.readInt()) {
		case CLASS_NULL:
			return null;

		case CLASS_RECTANGLE2D:
			// The values are read in the order x, y, width, height, as they were written.
			return new Rectangle2D.Double(in.readDouble(), in.readDouble(), in
					.readDouble(), in.readDouble());

		default:
			throw new ClassNotFoundException("java.awt.geom.Rectangle2D");

		}
	}

	public static void writeGeneralPath(ObjectOutput out, GeneralPath path)
			throws IOException {
		if (path != null) {
			out.writeInt(CLASS_GENERALPATH);
			out.writeInt(path.getWindingRule());

			double params[] = new double[6];
			// The path is walked twice: the first pass counts the segments, because the reader
			// needs that count before the segments.
			int i = 0;
			// An identity transform yields the path's coordinates unchanged.
			PathIterator iterator = path.getPathIterator(new AffineTransform());
			while (!iterator.isDone()) {
				++i;
				iterator.next();
			}
			out.writeInt(i);

			iterator = path.getPathIterator(new AffineTransform());
			int paramsNum;
			while (!iterator.isDone()) {
				i = iterator.currentSegment(params);

				out.writeInt(i);

				// Each segment type fixes how many of the six parameter slots hold coordinates:
				// two per point, and none for a close.
				switch (i) {
				case PathIterator.SEG_MOVETO:
				case PathIterator.SEG_LINETO:
					paramsNum = 2;
					break;

				case PathIterator.SEG_QUADTO:
					paramsNum = 4;
					break;

				case PathIterator.SEG_CUBICTO:
					paramsNum = 6;
					break;

				case PathIterator.SEG_CLOSE:
					paramsNum = 0;
					break;

				default:
					throw new IllegalStateException("Unsupported segment type");
				}

				// Coordinates are narrowed to float here, so any precision beyond float is lost.
				for (i = 0; i < paramsNum; ++i)
					out.writeFloat((float) params[i]);

				iterator.next();
			}
		} else
			out.writeInt(CLASS_NULL);
	}

	public static GeneralPath readGeneralPath(ObjectInput in)
			throws IOException, ClassNotFoundException {
		switch (in.readInt()) {
		case CLASS_NULL:
			return null;

		case CLASS_GENERALPATH:
			// The winding rule, which was written first, becomes the constructor argument.
			GeneralPath path = new GeneralPath(in.readInt());

			int segments = in.readInt();
			int segment;
			// Exactly the written count of segments is read, and each segment reads the same
			// number of floats that writeGeneralPath emitted for its type.
			for (int i = 0; i < segments; ++i) {
				segment = in.readInt();

				switch (segment) {
				case PathIterator.SEG_MOVETO:
					path.moveTo(in.readFloat(), in.readFloat());
					break;

				case PathIterator.SEG_LINETO:
					path.lineTo(in.readFloat(), in.readFloat());
					break;

				case PathIterator.SEG_QUADTO:
					path.quadTo(in.readFloat(), in.readFloat(), in.readFloat(),
							in.readFloat());
					break;

				case PathIterator.SEG_CUBICTO:
					path.curveTo(in.readFloat(), in.readFloat(), in.readFloat(),
							in.readFloat(), in.readFloat(), in.readFloat());
					break;

				case PathIterator.SEG_CLOSE:
					path.closePath();
					break;

				default:
					throw new IllegalStateException("Unsupported segment type");
				}
			}

			return path;

		default:
			throw new ClassNotFoundException("java.awt.geom.GeneralPath");

		}
	}
}
