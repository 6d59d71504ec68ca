/*
 * Evaluates a compiled expression tree held in byte arrays and produces a number, boolean or
 * string; the public entry point returns the result of a string-producing program.
 * runCalculatorProgram loads a program's bytes by id. CalculatorFunctions.jumpTable then
 * dispatches on the opcode byte at a node's offset to a handler, which reads its children's
 * opcodes and lengths and calls jumpTable again for each child, so evaluation is a recursive
 * descent over the bytes. Each node starts with a four-byte header: the opcode, one argument byte,
 * and the node's total length as a 16-bit value, low byte first; children follow back to back from
 * offset + 4. Function-call opcodes push a CalculatorParams frame onto a shared stack, evaluate
 * another program from offset 0 and pop the frame again, and the param opcodes read from whichever
 * frame is on top.
 */
package pelsaTra.iface.vReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Stack;

import pelsaTra.vReader.SuperDataInputStream;

/**
 * Holds the evaluator and the one entry point, which runs a program whose root opcode is in the
 * string group.
 */
public class CalculatorEngine {
    /**
     * Evaluator for one program run. The instance owns the parameter stack, so one object serves
     * the outermost program and every nested function call it makes.
     */
    public static class CalculatorFunctions {
        /**
         * Class boundaries used by opcodeToClass: each value is one past the last opcode of its
         * group in jumpTable, which are 0x18, 0x62 and 0xac.
         */
        private static final int OpcodeClassNumeric = 25;
        private static final int OpcodeLastBoolean = 99;
        private static final int OpcodeLastString = 173;
        
        /**
         * Result type of an opcode, as classified by range rather than by a lookup of each defined
         * opcode.
         */
        enum CalculatorOpcodeClass {
            OpcodeClassNumeric,
            OpcodeClassBoolean,
            OpcodeClassString,
            OpcodeClassUnknown
        };
        
        /**
         * Call frames for the parameter opcodes. The top entry belongs to the function body being
         * evaluated, and the bottom one is the frame passed to runCalculatorProgram.
         */
        private Stack<CalculatorParams> paramsStack;
        
        /**
         * Seeds the stack with the outer frame so that param opcodes in the top-level program read
         * from params.
         */
        public CalculatorFunctions(CalculatorParams params) {
            paramsStack = new Stack<CalculatorParams>();
            paramsStack.push(params);
        }

        /**
         * Classifies purely by range, so an undefined code inside a range still gets that range's
         * class: 0x40 (64) is below 99 and comes back as boolean, and anything from 173 up is
         * unknown.
         */
        public static CalculatorOpcodeClass opcodeToClass(int opcode) {
            if (opcode < OpcodeClassNumeric) {
                return CalculatorOpcodeClass.OpcodeClassNumeric;
            } else if (opcode < OpcodeLastBoolean) {
                return CalculatorOpcodeClass.OpcodeClassBoolean;
            } else if (opcode < OpcodeLastString) {
                return CalculatorOpcodeClass.OpcodeClassString;
            }
            else {
                return CalculatorOpcodeClass.OpcodeClassUnknown;
            }
        }

        /**
         * Central dispatcher. offset is the absolute index of the node's opcode byte in data, and
         * each handler reads its own header and children from there. Callers pass the opcode they
         * already read and cast the returned Object to the type they expect, so a child from the
         * wrong group causes a ClassCastException in the parent. Unlisted opcodes return null.
         */
        public Object jumpTable(int opcode, byte[] data, int offset)
        {
            // Opcodes fall into three blocks, 0x00–0x18 numeric, 0x50–0x62 boolean and 0xa0–0xac
            // string, matching the ranges in opcodeToClass.
            switch (opcode) {
            case 0x00: // opcode_number_constant
                return handleOpcodeNumberConstant(data, offset);
            case 0x01: // opcode_number_param
                return handleOpcodeNumberParam(data, offset);
            case 0x02: // opcode_number_function
                return handleOpcodeNumberFunction(data, offset);
            case 0x03: // opcode_condnum
                return handleOpcodeCondnum(data, offset);
            case 0x04: // opcode_add
                return handleOpcodeAdd(data, offset);
            case 0x05: // opcode_sub
                return handleOpcodeSub(data, offset);
            case 0x06: // opcode_mul
                return handleOpcodeMul(data, offset);
            case 0x07: // opcode_div
                return handleOpcodeDiv(data, offset);
            case 0x08: // opcode_divexact
                return handleOpcodeDivexact(data, offset);
            case 0x09: // opcode_mod
                return handleOpcodeMod(data, offset);
            case 0x0a: // opcode_log
                return handleOpcodeLog(data, offset);
            case 0x0b: // opcode_log10
                return handleOpcodeLog10(data, offset);
            case 0x0c: // opcode_round
                return handleOpcodeRound(data, offset);
            case 0x0d: // opcode_power
                return handleOpcodePower(data, offset);
            case 0x0e: // opcode_min
                return handleOpcodeMin(data, offset);
            case 0x0f: // opcode_max
                return handleOpcodeMax(data, offset);
            case 0x10: // opcode_time
                return handleOpcodeTime(data, offset);
            case 0x11: // opcode_date
                return handleOpcodeDate(data, offset);
            case 0x12: // opcode_mul3
                return handleOpcodeMul3(data, offset);
            case 0x13: // opcode_mul4
                return handleOpcodeMul4(data, offset);
            case 0x14: // opcode_add3
                return handleOpcodeAdd3(data, offset);
            case 0x15: // opcode_add4
                return handleOpcodeAdd4(data, offset);
            case 0x16: // opcode_abs
                return handleOpcodeAbs(data, offset);
            case 0x17: // opcode_ersround
                return handleOpcodeERSRound(data, offset);
            case 0x18: // opcode_mkdate
                return handleOpcodeMkdate(data, offset);
            case 0x50: // opcode_boolean_constant
                return handleOpcodeBooleanConstant(data, offset);
            case 0x51: // opcode_boolean_param
                return handleOpcodeBooleanParam(data, offset);
            case 0x52: // opcode_boolean_function
                return handleOpcodeBooleanFunction(data, offset);
            case 0x53: // opcode_gt
                return handleOpcodeGt(data, offset);
            case 0x54: // opcode_lt
                return handleOpcodeLt(data, offset);
            case 0x55: // opcode_ge
                return handleOpcodeGe(data, offset);
            case 0x56: // opcode_le
                return handleOpcodeLe(data, offset);
            case 0x57: // opcode_eq
                return handleOpcodeEq(data, offset);
            case 0x58: // opcode_ne
                return handleOpcodeNe(data, offset);
            case 0x59: // opcode_and
                return handleOpcodeAnd(data, offset);
            case 0x5a: // opcode_or
                return handleOpcodeOr(data, offset);
            case 0x5b: // opcode_xor
                return handleOpcodeXor(data, offset);
            case 0x5c: // opcode_not
                return handleOpcodeNot(data, offset);
            case 0x5d: // opcode_condbool
                return handleOpcodeCondbool(data, offset);
            case 0x5e: // opcode_streq
                return handleOpcodeStreq(data, offset);
            case 0x5f: // opcode_and3
                return handleOpcodeAnd3(data, offset);
            case 0x60: // opcode_and4
                return handleOpcodeAnd4(data, offset);
            case 0x61: // opcode_or3
                return handleOpcodeOr3(data, offset);
            case 0x62: // opcode_or4
                return handleOpcodeOr4(data, offset);
            case 0xa0: // opcode_string_constant
                return handleOpcodeStringConstant(data, offset);
            case 0xa1: // opcode_string_param
                return handleOpcodeStringParam(data, offset);
            case 0xa2: // opcode_string_function
                return handleOpcodeStringFunction(data, offset);
            case 0xa3: // opcode_condstr
                return handleOpcodeCondstr(data, offset);
            case 0xa4: // opcode_concat
                return handleOpcodeConcat(data, offset);
            case 0xa5: // opcode_numtostr
                return handleOpcodeNumtostr(data, offset);
            case 0xa6: // opcode_weighttostr
                return handleOpcodeWeighttostr(data, offset);
            case 0xa7: // opcode_heighttostr
                return handleOpcodeHeighttostr(data, offset);
            case 0xa8: // opcode_color
                return handleOpcodeColor(data, offset);
            case 0xa9: // opcode_datetostr
                return handleOpcodeDatetostr(data, offset);
            case 0xaa: // opcode_timetostr
                return handleOpcodeTimetostr(data, offset);
            case 0xab: // opcode_datestoagestr
                return handleOpcodeDatestoagestr(data, offset);
            case 0xac: // opcode_link
                return handleOpcodeLink(data, offset);
            default:
                return handleOpcodeUndefined(data, offset);
            }
        }

        /**
         * Reads the eight-byte double stored right after the four-byte header through
         * SuperDataInputStream. If the read throws IOException, the constant evaluates to 0.0.
         */
        private Double /*opcode_number_constant*/ handleOpcodeNumberConstant(byte[] data, int offset)
        {
            // Each handler opens its own stream over the whole array and skips to an absolute
            // position, so its reads never depend on where another handler's stream stopped.
            SuperDataInputStream stream = new SuperDataInputStream(new ByteArrayInputStream(data));
            long skip = offset + 4;
            double value = 0.0;
            try {
                stream.skip(skip);
                value = stream.readDoubleRevers();
                stream.close();
            } catch (IOException e) {
            }
            return value;
        }
        
        /**
         * Byte 1 of the node is the parameter index, read as 0 to 255 and looked up in the frame
         * on top of the stack. Inside a called function it therefore refers to that call's
         * arguments.
         */
        private Double /*opcode_number_param*/ handleOpcodeNumberParam(byte[] data, int offset)
        {
            CalculatorParams params = paramsStack.peek();
            int index = 0;
            
            try {
                index = data[offset + 1] & 0xff;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return (Double)params.paramAtIndex(index);
        }
        
        /**
         * Calls another compiled program: byte 1 is the argument count and the 32-bit value after
         * the header is the program id. A new frame is built from the calling node and pushed, the
         * callee is evaluated from its own first byte at offset 0, and the frame is popped. Param
         * opcodes in the callee thus see this call's arguments, and the caller's frame is on top
         * again afterwards.
         */
        private Double /*opcode_number_function*/ handleOpcodeNumberFunction(byte[] data, int offset)
        {
            SuperDataInputStream stream = new SuperDataInputStream(new ByteArrayInputStream(data));
            long skip = offset + 4;
            int fid = 0;
            try {
                stream.skip(skip);
                fid = (int)stream.readUnsignedIntRevers();
                stream.close();
            } catch (IOException e) {
            }
            
            // CalculatorParams receives this calling node's array and offset along with the
            // argument count from byte 1.
            int paramCount = data[offset + 1] & 0xff;
            CalculatorParams params = new CalculatorParams(this, paramCount, data, offset);
            
            // Stack.add appends at the top, the same place push would use. The pop below must pair
            // with it, or later param lookups read the wrong frame.
            paramsStack.add(params);
            // No null or length check is made here, unlike in runCalculatorProgram, so an empty
            // program array throws at functionData[0].
            byte[] functionData = FunctionDocument.getDataForId(fid);
            // The callee is evaluated from offset 0 of its own array, and the cast requires its
            // root opcode to produce a Double.
            Double result = (Double)jumpTable(functionData[0] & 0xff, functionData, 0);
            paramsStack.pop();
            
            return result;            
        }
        
        /**
         * Numeric if-then-else laid out as three children: condition, then-value and else-value.
         * The header walk reads the three opcodes and the first two lengths. The condition is
         * evaluated first, and only the chosen branch is evaluated afterwards, so effects such as
         * function calls in the other branch never run.
         */
        private Double /*opcode_condnum*/ handleOpcodeCondnum(byte[] data, int offset)
        {
            SuperDataInputStream stream = new SuperDataInputStream(new ByteArrayInputStream(data));
            long opCond = 0, opTrue = 0, opFalse = 0;
            int lOpTrue = 0, lOpFalse = 0;
            long opCondLoc = offset + 4;
            try {
                stream.skip(opCondLoc);
                opCond = stream.readUnsignedByte();
                stream.skip(1);
                lOpTrue = stream.readUnsignedShortRevers();
                stream.skip(lOpTrue - 4);
                opTrue = stream.readUnsignedByte();
                stream.skip(1);
                lOpFalse = stream.readUnsignedShortRevers();
                stream.skip(lOpFalse - 4);
                opFalse = stream.readUnsignedByte();
                stream.close();
            } catch (IOException e) {
            }
            // The condition child must yield a Boolean; a null from an undefined opcode throws
            // when the if unboxes it.
            Boolean conditionResult = (Boolean)jumpTable((int)opCond, data, (int)(opCondLoc));
            if (conditionResult) {
                return (Double)jumpTable((int)opTrue, data, (int)(opCondLoc + lOpTrue));
            } else {
                // lOpTrue holds the condition child's length and lOpFalse the then child's length,
                // so the else child starts after both: at offset 0 with lengths 12 and 20 it is at
                // 4 + 12 + 20 = 36.
                return (Double)jumpTable((int)opFalse, data, (int)(opCondLoc + lOpTrue + lOpFalse));
            }            
        }
    
        private Double /*opcode_add*/ handleOpcodeAdd(byte[] data, int offset)
        {
            Double[] args = get2NumericArgs(data, offset);
            return args[0] + args[1];
        }
        
        private  Double /*opcode_sub*/ handleOpcodeSub(byte[] data, int offset)
        {
            Double[] args = get2NumericArgs(data, offset);
            return args[0] - args[1];            
        }
        
        /**
         * Multiplies two numeric children, but when the first is within 0.00001 of zero it returns
         * 0.0 without evaluating the second. A second operand that would be NaN or infinite, or a
         * function call, is therefore not evaluated in that case.
         */
        private  Double /*opcode_mul*/ handleOpcodeMul(byte[] data, int offset)
        {
            SuperDataInputStream stream = new SuperDataInputStream(new ByteArrayInputStream(data));
            int opCode1 = 0, opCode2 = 0, length1 = 0;
            int phraseStart = offset + 4, phraseOffset = phraseStart;
            try {
                stream.skip(phraseOffset);
                opCode1 = stream.readUnsignedByte();
                stream.skip(1);
                length1 = stream.readUnsignedShortRevers();
                stream.skip(length1 - 4);
                opCode2 = stream.readUnsignedByte();
                stream.close();
            } catch (IOException e) {
            }
            Double param1 =(Double)jumpTable(opCode1, data, phraseStart);
            // 0.00001 is the same tolerance that eq and ne use, so a first factor that compares
            // equal to zero short-circuits the product.
            if (Math.abs(param1) < 0.00001) {
                return 0.0;
            } else {
                return param1 * (Double)jumpTable(opCode2, data, phraseStart + length1);
            }
        }
        
        /**
         * Floor division of doubles: 7 / 2 gives 3.0 and -7 / 2 gives -4.0, since floor rounds
         * toward negative infinity. A zero divisor gives an infinity or NaN rather than an
         * exception.
         */
        private Double /*opcode_div*/ handleOpcodeDiv(byte[] data, int offset)
        {
            Double[] args = get2NumericArgs(data, offset);
            return Math.floor(args[0] / args[1]);
        }
        
        /**
         * Plain double quotient, so 7 / 2 gives 3.5.
         */
        private Double /*opcode_divexact*/ handleOpcodeDivexact(byte[] data, int offset)
        {
            Double[] args = get2NumericArgs(data, offset);
            return args[0] / args[1];            
        }
        
        /**
         * Java's floating remainder keeps the sign of the dividend: -7 % 3 gives -1.0 and 7.5 % 2
         * gives 1.5.
         */
        private Double /*opcode_mod*/ handleOpcodeMod(byte[] data, int offset)
        {
            Double[] args = get2NumericArgs(data, offset);
            return args[0] % args[1];            
        }
        
        /**
         * Natural logarithm. As Math.log defines, zero yields negative infinity and negative input
         * yields NaN; log10 below behaves the same way.
         */
        private Double /*opcode_log*/ handleOpcodeLog(byte[] data, int offset)
        {
            return Math.log(get1NumericArg(data, offset));
        }
        
        private Double /*opcode_log10*/ handleOpcodeLog10(byte[] data, int offset)
        {
            return Math.log10(get1NumericArg(data, offset));
        }
        
        /**
         * Rounds halves toward positive infinity: 2.5 becomes 3.0, but -2.5 becomes -2.0 because
         * floor(-2.0) is -2.0.
         */
        private Double /*opcode_round*/ handleOpcodeRound(byte[] data, int offset)
        {
            return Math.floor(get1NumericArg(data, offset) + 0.5);
        }
        
        private Double /*opcode_power*/ handleOpcodePower(byte[] data, int offset)
        {
            Double[] args = get2NumericArgs(data, offset);
            return Math.pow(args[0], args[1]);
        }
        
        private Double /*opcode_min*/ handleOpcodeMin(byte[] data, int offset)
        {
            Double[] args = get2NumericArgs(data, offset);
            return args[0] < args[1] ? args[0] : args[1];
        }
        
        private Double /*opcode_max*/ handleOpcodeMax(byte[] data, int offset)
        {
            Double[] args = get2NumericArgs(data, offset);
            return args[0] > args[1] ? args[0] : args[1];
        }
        
        /**
         * Seconds since local midnight by the current clock; for example, 13:05:30 gives 13 * 3600
         * + 5 * 60 + 30 = 47130.
         */
        private Double /*opcode_time*/ handleOpcodeTime(byte[] data, int offset)
        {
            Date tm = new Date();
            return (double)(tm.getHours() * 3600 + tm.getMinutes() * 60 + tm.getSeconds());
        }
        
        private Double /*opcode_date*/ handleOpcodeDate(byte[] data, int offset)
        {
            // Day numbers here count from local midnight on 1 January 1904, because Date's year
            // argument is an offset from 1900 and its month is zero-based.
            Date curDate = new Date(), ersBase = new Date(4, 0, 1);
            long curDateLong = curDate.getTime(), ersBaseLong = ersBase.getTime();
            // Long division truncates, so the elapsed part of the current day is dropped and the
            // result is the number of whole days since the base.
            return (double)((curDateLong - ersBaseLong) / 86400000);
        }
        
        /**
         * Three-way product. Unlike handleOpcodeMul, the short cut triggers only when the first
         * factor is exactly zero, and then neither of the other children is evaluated.
         */
        private Double /*opcode_mul3*/ handleOpcodeMul3(byte[] data, int offset)
        {
            SuperDataInputStream stream = new SuperDataInputStream(new ByteArrayInputStream(data));
            int l1 = 0, l2 = 0, op1 = 0, op2 = 0, op3 = 0;
            int phraseStart = offset + 4, phraseOffset = phraseStart;
            try {
                stream.skip(phraseOffset);
                op1 = stream.readUnsignedByte();
                stream.skip(1);
                l1 = stream.readUnsignedShortRevers();
                stream.skip(l1 - 4);
                op2 = stream.readUnsignedByte();
                stream.skip(1);
                l2 = stream.readUnsignedShortRevers();
                stream.skip(l2 - 4);
                op3 = stream.readUnsignedByte();
                stream.close();
            } catch (IOException e) {
            }
            double param1 = (Double)jumpTable(op1, data, phraseStart);
            if (param1 == 0) {
                return 0.0;
            }
            return param1 * (Double)jumpTable(op2, data, phraseStart + l1) * (Double)jumpTable(op3, data, phraseStart + l1 + l2);
        }
        
        /**
         * Four-way product that returns 0.0 early if either of the first two factors is within
         * 0.00001 of zero. The last two children are evaluated only when neither of the first two
         * is.
         */
        private Double /*opcode_mul4*/ handleOpcodeMul4(byte[] data, int offset)
        {
            SuperDataInputStream stream = new SuperDataInputStream(new ByteArrayInputStream(data));
            int len1 = 0, len2 = 0, len3 = 0;
            int op1 = 0, op2 = 0, op3 = 0, op4 = 0;

            int phraseStart = offset + 4, phraseOffset = phraseStart;
            try {
                stream.skip(phraseOffset);
                op1 = stream.readUnsignedByte();
                stream.skip(1);
                len1 = stream.readUnsignedShortRevers();
                stream.skip(len1 - 4);
                op2 = stream.readUnsignedByte();
                stream.skip(1);
                len2 = stream.readUnsignedShortRevers();
                stream.skip(len2 - 4);
                op3 = stream.readUnsignedByte();
                stream.skip(1);
                len3 = stream.readUnsignedShortRevers();
                stream.skip(len3 - 4);
                op4 = stream.readUnsignedByte();
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            double param1 = (Double)jumpTable(op1, data, phraseStart);
            if (Math.abs(param1) < 0.00001) {
                return 0.0;
            }
            double param2 = (Double)jumpTable(op2, data, phraseStart + len1);
            if (Math.abs(param2) < 0.00001) {
                return 0.0;
            }
            return param1 * param2 * (Double)jumpTable(op3, data, phraseStart + len1 + len2) * (Double)jumpTable(op4, data, phraseStart + len1 + len2 + len3);
        }
        
        /**
         * Sums three children, all evaluated in order. Each starts at the running total of the
         * earlier lengths: offset + 4, then + len1, then + len1 + len2.
         */
        private Double /*opcode_add3*/ handleOpcodeAdd3(byte[] data, int offset)
        {
            SuperDataInputStream stream = new SuperDataInputStream(new ByteArrayInputStream(data));
            int len1 = 0, len2 = 0;
            int op1 = 0, op2 = 0, op3 = 0;
            int phraseStart = offset + 4, phraseOffset = phraseStart;
            
            try {
                stream.skip(phraseOffset);
                op1 = stream.readUnsignedByte();
                stream.skip(1);
                len1 = stream.readUnsignedShortRevers();
                stream.skip(len1 - 4);
                op2 = stream.readUnsignedByte();
                stream.skip(1);
                len2 = stream.readUnsignedShortRevers();
                stream.skip(len2 - 4);
                op3 = stream.readUnsignedByte();
                stream.close();
            } catch (IOException e) {
            }
            
            double param1 =(Double)jumpTable(op1, data, phraseStart);
            return param1 + (Double)jumpTable(op2, data, phraseStart + len1) + (Double)jumpTable(op3, data, phraseStart + len1 + len2);
        }
        
        /**
         * Same layout as handleOpcodeAdd3, with a fourth child after len3. There is no early exit,
         * so all four children are evaluated.
         */
        private Double /*opcode_add4*/ handleOpcodeAdd4(byte[] data, int offset)
        {
            SuperDataInputStream stream = new SuperDataInputStream(new ByteArrayInputStream(data));
            int len1 = 0, len2 = 0, len3 = 0;
            int op1 = 0, op2 = 0, op3 = 0, op4 = 0;
            
            int phraseStart = offset + 4, phraseOffset = phraseStart;
            
            try {
                stream.skip(phraseOffset);
                op1 = stream.readUnsignedByte();
                stream.skip(1);
                len1 = stream.readUnsignedShortRevers();
                stream.skip(len1 - 4);
                op2 = stream.readUnsignedByte();
                stream.skip(1);
                len2 = stream.readUnsignedShortRevers();
                stream.skip(len2 - 4);
                op3 = stream.readUnsignedByte();
                stream.skip(1);
                len3 = stream.readUnsignedShortRevers();
                stream.skip(len3 - 4);
                op4 = stream.readUnsignedByte();
                stream.close();
            } catch (IOException e) {
            }
            
            double param1 =(Double)jumpTable(op1, data, phraseStart);
            double param2 = (Double)jumpTable(op2, data, phraseStart + len1);
            return param1 + param2 + (Double)jumpTable(op3, data, phraseStart + len1 + len2) + (Double)jumpTable(op4, data, phraseStart + len1 + len2 + len3);
        }
        
        private Double /*opcode_abs*/ handleOpcodeAbs(byte[] data, int offset)
        {
            return Math.abs(get1NumericArg(data, offset));
        }
        
        /**
         * Rounds amount0 to the nearest multiple of amount1, sending exact halves to an even
         * multiple. Traced: (17.3, 0.5) gives quotient 34.6, whole part 34 and fraction 0.6, so
         * the result is 35 * 0.5 = 17.5. (2.5, 1) has fraction 0.5 and an even whole part 2, so it
         * stays 2.0, while (3.5, 1) goes to 4.0. ERS_Round passes only non-negative amounts.
         */
        private Double /*opcode_ERS_CInt*/ ERS_CInt(double amount0, double amount1)
        {
            // Casting through long truncates toward zero, giving the whole number of steps.
            double amount = (double) (long)(amount0/amount1);
            // The 0.00001 added here is subtracted again in both tests below, so they compare the
            // plain fractional part against 0.500001 and against 0.5 within 0.00001.
            double remainder = amount0/amount1 - amount + 0.00001;
            
            // Add 1 for correct rounding if >.5,
            // or if remainder is .5 and amount is odd                   
            if ((remainder - 0.00001 > 0.500001) ||
                    ((Math.abs(remainder - 0.00001 - 0.5) < 0.00001) && ((long)amount % 2 == 1)))
            {
                amount += 1.0;
            }
            // Scales the count of steps back to an amount, so the result can carry ordinary double
            // error; for example, 62 * 0.05 is not exactly 3.1.
            return amount * amount1;
        }
        
        /**
         * Rounds the magnitude to a step chosen by its size band, then restores the sign, so
         * rounding is symmetric about zero. For example, 3.12 falls in the below-5 band with step
         * 0.05 and becomes about 3.1. 1234 uses step 25 and becomes 1225. -0.456 is treated as
         * 0.456 with step 0.01, rounds to 0.46 and returns -0.46.
         */
        private Double /*opcode_ERS_Round*/ ERS_Round(double a_amount)
        {
            double return_amount;
            int factor = 1; // multiply by 1
            if (a_amount < 0)
            {
                a_amount *= -1;
                factor = -1; // multiply by -1
            }
            // The band bounds are exclusive upper limits checked from the smallest up, so a value
            // exactly on a bound, such as 5, falls in the next band and uses step 0.1.
            if (a_amount < 0.01)
            {
                return_amount = ERS_CInt(a_amount, 0.0001);
            }
            else if (a_amount < 0.1)
            {
                return_amount = ERS_CInt(a_amount, 0.001);
            }
            else if (a_amount < 1.5)
            {
                return_amount = ERS_CInt(a_amount, 0.01);
            }
            else if (a_amount < 5)
            {
                return_amount = ERS_CInt(a_amount, 0.05);
            }
            else if (a_amount < 15)
            {
                return_amount = ERS_CInt(a_amount, 0.1);
            }
            else if (a_amount < 20)
            {
                return_amount = ERS_CInt(a_amount, 0.5);
            }
            else if (a_amount < 100)
            {
                return_amount = ERS_CInt(a_amount, 1);
            }
            else if (a_amount < 200)
            {
                return_amount = ERS_CInt(a_amount, 5);
            }
            else if (a_amount < 1000)
            {
                return_amount = ERS_CInt(a_amount, 10);
            }
            else if (a_amount < 10000)
            {
                return_amount = ERS_CInt(a_amount, 25);
            }
            else if (a_amount < 100000)
            {
                return_amount = ERS_CInt(a_amount, 100);
            }
            else if (a_amount < 1000000)
            {
                return_amount = ERS_CInt(a_amount, 1000);
            }
            else
            {
                return_amount = ERS_CInt(a_amount, 10000);
            }
            return return_amount * factor; // multiply by 1 or -1 depending on original sign
        }
        
        /**
         * Applies the band rounding above to the single numeric child.
         */
        private Double /*opcode_ersround*/ handleOpcodeERSRound(byte[] data, int offset)
        {
            return ERS_Round(get1NumericArg(data, offset));
        }
        
        /**
         * Builds a day number from year, month and day children laid out back to back. The month
         * goes straight to Date, which counts months from 0, so 0 means January; out-of-range
         * values roll over. The time is set to noon so that a one-hour daylight-saving shift
         * cannot change the truncated count: year 1904, month 0, day 2 lies 36 hours after the
         * base and yields 1.
         */
        private Double /*opcode_mkdate*/ handleOpcodeMkdate(byte[] data, int offset)
        {
            int opCode1 = 0, phraseOffset = 0, phraseStart = 0, length1 = 0;
            phraseStart = offset + 4;
            opCode1 = data[phraseStart] & 0xff;
            // The first child's length, read from its header bytes 2 and 3 with the low byte
            // first, gives the start of the month child.
            length1 = ((data[offset + 7] & 0xff) << 8) | (data[offset + 6] & 0xff);
            phraseOffset = phraseStart + length1;
            int op2, l3;
            Double year, month, day;
            year = (Double)jumpTable(opCode1, data, phraseStart);
            phraseStart = phraseOffset;
            op2 = data[phraseStart] & 0xff;
            // The month child's own length locates the day child; the day child's length is not
            // needed because nothing follows it.
            l3 = ((data[phraseStart + 3] & 0xff) << 8) | (data[phraseStart + 2] & 0xff);
            month = (Double)jumpTable(op2, data, phraseStart);
            phraseOffset = phraseStart + l3;
            phraseStart = phraseOffset;
            op2 = data[phraseStart] & 0xff;
            day = (Double)jumpTable(op2, data, phraseStart);
            // Month and day are truncated by intValue, so 2.9 is taken as 2.
            Date myDate = new Date((int)(year - 1900.0), month.intValue(), day.intValue(), 12, 0);

            // Uses the same base and whole-day truncation as handleOpcodeDate, so both produce
            // comparable day numbers.
            return (double)((myDate.getTime() - new Date(4, 0, 1).getTime()) / 86400000);
        }
        
        /**
         * The value sits in byte 1 of the header itself, and any nonzero byte means true.
         */
        private Boolean /*opcode_boolean_constant*/ handleOpcodeBooleanConstant(byte[] data, int offset)
        {
            boolean result = false;
            try {
                result = (data[offset + 1] & 0xff) != 0 ? true : false;
            } catch (Exception e) {
                e.printStackTrace();
            }                
            return result;
        }
        
        /**
         * Same frame lookup as handleOpcodeNumberParam, cast to Boolean instead.
         */
        private Boolean /*opcode_boolean_param*/ handleOpcodeBooleanParam(byte[] data, int offset)
        {
            CalculatorParams params = paramsStack.peek();
            int index = 0;
            
            try {
                index = data[offset + 1] & 0xff;
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return (Boolean)params.paramAtIndex(index);            
        }
        
        /**
         * Boolean-returning counterpart of handleOpcodeNumberFunction, with the same push,
         * evaluate and pop sequence around the callee.
         */
        private Boolean /*opcode_boolean_function*/ handleOpcodeBooleanFunction(byte[] data, int offset)
        {
            SuperDataInputStream stream = new SuperDataInputStream(new ByteArrayInputStream(data));
            long skip = offset + 4;
            int fid = 0;
            try {
                stream.skip(skip);
                fid = (int)stream.readUnsignedIntRevers();
                stream.close();
            } catch (IOException e) {
            }
            
            int paramCount = data[offset + 1] & 0xff;
            CalculatorParams params = new CalculatorParams(this, paramCount, data, offset);
            
            paramsStack.add(params);
            byte[] functionData = FunctionDocument.getDataForId(fid);
            Boolean result = (Boolean)jumpTable(functionData[0] & 0xff, functionData, 0);
            paramsStack.pop();
            
            return result;            
        }
        
        /**
         * Boolean if-then-else with the same three-child layout as handleOpcodeCondnum; only the
         * chosen branch is evaluated.
         */
        private Boolean /*opcode_condbool*/ handleOpcodeCondbool(byte[] data, int offset)
        {
            SuperDataInputStream stream = new SuperDataInputStream(new ByteArrayInputStream(data));
            long opCond = 0, opTrue = 0, opFalse = 0;
            int lOpTrue = 0, lOpFalse = 0;
            long opCondLoc = offset + 4;
            try {
                stream.skip(opCondLoc);
                opCond = stream.readUnsignedByte();
                stream.skip(1);
                lOpTrue = stream.readUnsignedShortRevers();
                stream.skip(lOpTrue - 4);
                opTrue = stream.readUnsignedByte();
                stream.skip(1);
                lOpFalse = stream.readUnsignedShortRevers();
                stream.skip(lOpFalse - 4);
                opFalse = stream.readUnsignedByte();
                stream.close();
            } catch (IOException e) {
            }
            Boolean conditionResult = (Boolean)jumpTable((int)opCond, data, (int)(opCondLoc));
            if (conditionResult) {
                return (Boolean)jumpTable((int)opTrue, data, (int)(opCondLoc + lOpTrue));
            } else {
                return (Boolean)jumpTable((int)opFalse, data, (int)(opCondLoc + lOpTrue + lOpFalse));
            }
        }
        
        /**
         * The comparison opcodes evaluate both numeric children, left first, and compare the
         * unboxed doubles; any comparison involving NaN is false.
         */
        private Boolean /*opcode_gt*/ handleOpcodeGt(byte[] data, int offset)
        {
            Double[] args = get2NumericArgs(data, offset);
            return args[0] > args[1];
        }
        
        private Boolean /*opcode_lt*/ handleOpcodeLt(byte[] data, int offset)
        {
            Double[] args = get2NumericArgs(data, offset);
            return args[0] < args[1];
        }

        private Boolean /*opcode_ge*/ handleOpcodeGe(byte[] data, int offset)
        {
            Double[] args = get2NumericArgs(data, offset);
            return args[0] >= args[1];
        }

        private Boolean /*opcode_le*/ handleOpcodeLe(byte[] data, int offset)
        {
            Double[] args = get2NumericArgs(data, offset);
            return args[0] <= args[1];
        }

        /**
         * Equality within 0.00001 rather than exact, so 0.1 + 0.2 compares equal to 0.3;
         * handleOpcodeNe below uses the same tolerance from the other side.
         */
        private Boolean /*opcode_eq*/ handleOpcodeEq(byte[] data, int offset)
        {
            Double[] args = get2NumericArgs(data, offset);
            return Math.abs(args[0] - args[1]) < 0.00001;
        }

        private Boolean /*opcode_ne*/ handleOpcodeNe(byte[] data, int offset)
        {
            Double[] args = get2NumericArgs(data, offset);
            return Math.abs(args[0] - args[1]) > 0.00001;
        }


        /**
         * Two-operand AND that returns false without evaluating the second child when the first is
         * false. The three- and four-operand forms below do not short-circuit.
         */
        private Boolean /*opcode_and*/ handleOpcodeAnd(byte[] data, int offset)
        {
            SuperDataInputStream stream = new SuperDataInputStream(new ByteArrayInputStream(data));
            int op1 = 0, op2 = 0, lOp1 = 0;
            int opLoc = offset + 4;
            try {
                stream.skip(opLoc);
                op1 = stream.readUnsignedByte();
                stream.skip(1);
                lOp1 = stream.readUnsignedShortRevers();
                stream.skip(lOp1 - 4);
                op2 = stream.readUnsignedByte();
                stream.close();
            } catch (IOException e) {
            }
            // Casting the Object straight to boolean unboxes it, so the child must return a
            // non-null Boolean.
            if (!(boolean)jumpTable(op1, data, opLoc)) {
                return false;
            }
            return (boolean)jumpTable(op2, data, opLoc + lOp1);
        }

        /**
         * The children sit at offset + 4, then + lOp1, then + lOp1 + lOp2, with each length taken
         * from the preceding child's header.
         */
        private Boolean /*opcode_and3*/ handleOpcodeAnd3(byte[] data, int offset)
        {
            SuperDataInputStream stream = new SuperDataInputStream(new ByteArrayInputStream(data));
            long opLoc1;
            int op1 = 0, op2 = 0, op3 = 0, lOp1 = 0, lOp2 = 0;
            opLoc1 = offset + 4;
            try {
                stream.skip(opLoc1);
                op1 = stream.readUnsignedByte();
                stream.skip(1);
                lOp1 = stream.readUnsignedShortRevers();
                stream.skip(lOp1 - 4);
                op2 = stream.readUnsignedByte();
                stream.skip(1);
                lOp2 = stream.readUnsignedShortRevers();
                stream.skip(lOp2 - 4);
                op3 = stream.readUnsignedByte();
                stream.close();
            } catch (IOException e) {
            }
            // all operands are evaluated before combining
            boolean result1 = (boolean)jumpTable(op1, data, (int)opLoc1);
            boolean result2 = (boolean)jumpTable(op2, data, (int)(opLoc1 + lOp1));
            boolean result3 = (boolean)jumpTable(op3, data, (int)(opLoc1 + lOp1 + lOp2));
            return result1 && result2 && result3;
        }

        /**
         * Here l2, l3 and l4 are the lengths of the first, second and third children, and each is
         * added in turn to reach the next child.
         */
        private Boolean /*opcode_and4*/ handleOpcodeAnd4(byte[] data, int offset)
        {
            SuperDataInputStream stream = new SuperDataInputStream(new ByteArrayInputStream(data));
            int l2 = 0, l3 = 0, l4 = 0;
            long opLoc1;
            int op1 = 0, op2 = 0, op3 = 0, op4 = 0;
            opLoc1 = offset + 4;
            try {
                stream.skip(opLoc1);
                op1 = stream.readUnsignedByte();
                stream.skip(1);
                l2 = stream.readUnsignedShortRevers();
                stream.skip(l2 - 4);
                op2 = stream.readUnsignedByte();
                stream.skip(1);
                l3 = stream.readUnsignedShortRevers();
                stream.skip(l3 - 4);
                op3 = stream.readUnsignedByte();
                stream.skip(1);
                l4 = stream.readUnsignedShortRevers();
                stream.skip(l4 - 4);
                op4 = stream.readUnsignedByte();
                stream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            
            boolean result1 = (boolean)jumpTable((int)op1, data, (int)opLoc1);
            boolean result2 = (boolean)jumpTable((int)op2, data, (int)(opLoc1 + l2));
            boolean result3 = (boolean)jumpTable((int)op3, data, (int)(opLoc1 + l2 + l3));
            boolean result4 = (boolean)jumpTable((int)op4, data, (int)(opLoc1 + l2 + l3 + l4));
            return result1 && result2 && result3 && result4;
        }


        /**
         * Two-operand OR that returns true without evaluating the second child when the first is
         * true.
         */
        private Boolean /*opcode_or*/ handleOpcodeOr(byte[] data, int offset)
        {
            SuperDataInputStream stream = new SuperDataInputStream(new ByteArrayInputStream(data));
            int op1 = 0, op2 = 0, l1 = 0;
            int phraseOffset = offset + 4;
            try {
                stream.skip(phraseOffset);
                op1 = stream.readUnsignedByte();
                stream.skip(1);
                l1 = stream.readUnsignedShortRevers();
                stream.skip(l1 - 4);
                op2 = stream.readUnsignedByte();
                stream.close();
            } catch (IOException e) {
            }
            if ((boolean)jumpTable(op1, data, phraseOffset)) {
                return true;
            }
            return (boolean)jumpTable(op2, data, phraseOffset + l1);
        }


        /**
         * Child positions follow the running sum of the first two lengths, as in handleOpcodeAnd3.
         */
        private Boolean /*opcode_or3*/ handleOpcodeOr3(byte[] data, int offset)
        {
            SuperDataInputStream stream = new SuperDataInputStream(new ByteArrayInputStream(data));
            long opLoc1;
            int l1 = 0, l2 = 0;
            int op1 = 0, op2 = 0, op3 = 0;
            opLoc1 = offset + 4;
            try {
                stream.skip(opLoc1);
                op1 = stream.readUnsignedByte();
                stream.skip(1);
                l1 = stream.readUnsignedShortRevers();
                stream.skip(l1 - 4);
                op2 = stream.readUnsignedByte();
                stream.skip(1);
                l2 = stream.readUnsignedShortRevers();
                stream.skip(l2 - 4);
                op3 = stream.readUnsignedByte();
                stream.close();
            } catch (IOException e) {
            }
            // all operands are evaluated before combining
            boolean result1 = (boolean)jumpTable(op1, data, (int)(opLoc1));
            boolean result2 = (boolean)jumpTable(op2, data, (int)(opLoc1 + l1));
            boolean result3 = (boolean)jumpTable(op3, data, (int)(opLoc1 + l1 + l2));
            return result1 || result2 || result3;
        }

        /**
         * Four-way OR with every child evaluated before combining, so a true first child does not
         * skip the rest.
         */
        private Boolean /*opcode_or4*/ handleOpcodeOr4(byte[] data, int offset)
        {
            SuperDataInputStream stream = new SuperDataInputStream(new ByteArrayInputStream(data));
            int l1 = 0, l2 = 0, l3 = 0;
            int op1 = 0, op2 = 0, op3 = 0, op4 = 0;
            long opLoc1;
            opLoc1 = offset + 4;
            try {
                stream.skip(opLoc1);
                op1 = stream.readUnsignedByte();
                stream.skip(1);
                l1 = stream.readUnsignedShortRevers();
                stream.skip(l1 - 4);
                op2 = stream.readUnsignedByte();
                stream.skip(1);
                l2 = stream.readUnsignedShortRevers();
                stream.skip(l2 - 4);
                op3 = stream.readUnsignedByte();
                stream.skip(1);
                l3 = stream.readUnsignedShortRevers();
                stream.skip(l3 - 4);
                op4 = stream.readUnsignedByte();
                stream.close();
            } catch (IOException e) {
            }
            boolean result1 = (boolean)jumpTable(op1, data, (int)opLoc1);
            boolean result2 = (boolean)jumpTable(op2, data, (int)(opLoc1 + l1));
            boolean result3 = (boolean)jumpTable(op3, data, (int)(opLoc1 + l1 + l2));
            boolean result4 = (boolean)jumpTable(op4, data, (int)(opLoc1 + l1 + l2 + l3));
            return result1 || result2 || result3 || result4;
        }

        /**
         * Exclusive OR written as (a and not b) or (not a and b); get2BooleanArgs evaluates both
         * children.
         */
        private Boolean /*opcode_xor*/ handleOpcodeXor(byte[] data, int offset)
        {
            Boolean[] args = get2BooleanArgs(data, offset);
            return (args[0] && !args[1]) || (!args[0] && args[1]);           
        }

        /**
         * The only child starts right after the header, so its length is never read.
         */
        private Boolean /*opcode_not*/ handleOpcodeNot(byte[] data, int offset)
        {
            SuperDataInputStream stream = new SuperDataInputStream(new ByteArrayInputStream(data));
            long opLoc = offset + 4;
            int op = 0;
            try {
                stream.skip(opLoc);
                op = stream.readUnsignedByte();
                stream.close();
            } catch (IOException e) {
            }

            return !(boolean)jumpTable((int)op, data, (int)opLoc);
        }

        /**
         * Compares two string children with String.equals, so the match is exact and
         * case-sensitive. A null left value, as returned for an undefined opcode, throws
         * NullPointerException.
         */
        private Boolean /*opcode_streq*/ handleOpcodeStreq(byte[] data, int offset)
        {
            SuperDataInputStream stream = new SuperDataInputStream(new ByteArrayInputStream(data));
            int op1 = 0, op2 = 0, lOp1 = 0;
            long opLoc1 = offset + 4;
            try {
                stream.skip(opLoc1);
                op1 = stream.readUnsignedByte();
                stream.skip(1);
                lOp1 = stream.readUnsignedShortRevers();
                stream.skip(lOp1 - 4);
                op2 = stream.readUnsignedByte();
                stream.close();
            } catch (IOException e) {
            }
            String a, b;
            a = (String)jumpTable(op1, data, (int)opLoc1);
            b = (String)jumpTable(op2, data, (int)(opLoc1 + lOp1));
            return a.equals(b);
        }

        /**
         * The byte count is the 16-bit value right after the header, low byte first. The text
         * bytes start at offset + 6 and are decoded as UTF-8. A count of 0 gives an empty string.
         */
        private String /*opcode_string_constant*/ handleOpcodeStringConstant(byte[] data, int offset)
        {
            int length = ((data[offset + 5] & 0xff) << 8) | (data[offset + 4] & 0xff);
            String result = "";
            try {
                // Every Java platform must support UTF-8, so the catch below leaves the empty
                // default only in principle.
                result = new String(data, offset + 6, length, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            return result;
        }
        
        /**
         * Same frame lookup as the other param opcodes, cast to String.
         */
        private String /*opcode_string_param*/ handleOpcodeStringParam(byte[] data, int offset)
        {
            CalculatorParams params = paramsStack.peek();
            int index = 0;
            
            try {
                index = data[offset + 1] & 0xff;
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return (String)params.paramAtIndex(index);            
        }
        
        /**
         * String-returning counterpart of handleOpcodeNumberFunction. The frame is popped after
         * the callee returns so that later param reads see the caller's frame.
         */
        private String /*opcode_string_function*/ handleOpcodeStringFunction(byte[] data, int offset)
        {
            SuperDataInputStream stream = new SuperDataInputStream(new ByteArrayInputStream(data));
            long skip = offset + 4;
            int fid = 0;
            try {
                stream.skip(skip);
                fid = (int)stream.readUnsignedIntRevers();
                stream.close();
            } catch (IOException e) {
            }
            
            int paramCount = data[offset + 1] & 0xff;
            CalculatorParams params = new CalculatorParams(this, paramCount, data, offset);
            
            paramsStack.add(params);
            byte[] functionData = FunctionDocument.getDataForId(fid);
            String result = (String)jumpTable(functionData[0] & 0xff, functionData, 0);
            paramsStack.pop();
            
            return result;                        
        }

        /**
         * String if-then-else with the same layout and evaluation order as handleOpcodeCondnum.
         */
        private String /*opcode_condstr*/ handleOpcodeCondstr(byte[] data, int offset)
        {
            SuperDataInputStream stream = new SuperDataInputStream(new ByteArrayInputStream(data));
            long opCond = 0, opTrue = 0, opFalse = 0;
            int lOpTrue = 0, lOpFalse = 0;
            long opCondLoc = offset + 4;
            try {
                stream.skip(opCondLoc);
                opCond = stream.readUnsignedByte();
                stream.skip(1);
                lOpTrue = stream.readUnsignedShortRevers();
                stream.skip(lOpTrue - 4);
                opTrue = stream.readUnsignedByte();
                stream.skip(1);
                lOpFalse = stream.readUnsignedShortRevers();
                stream.skip(lOpFalse - 4);
                opFalse = stream.readUnsignedByte();
                stream.close();
            } catch (IOException e) {
            }
            Boolean conditionResult = (Boolean)jumpTable((int)opCond, data, (int)(opCondLoc));
            if (conditionResult) {
                return (String)jumpTable((int)opTrue, data, (int)(opCondLoc + lOpTrue));
            } else {
                return (String)jumpTable((int)opFalse, data, (int)(opCondLoc + lOpTrue + lOpFalse));
            }
        }

        /**
         * Concatenates a variable number of string children. The first child is numeric and gives
         * the count, truncated by intValue so 2.9 means 2; a zero or negative count yields the
         * empty string. The string children follow back to back, and offset2 accumulates their
         * lengths so each one starts at offset + 4 + l1 + offset2.
         */
        private String /*opcode_concat*/ handleOpcodeConcat(byte[] data, int offset)
        {
            SuperDataInputStream stream = new SuperDataInputStream(new ByteArrayInputStream(data));
            StringBuilder builder = new StringBuilder();
            long opLoc = offset + 4;
            int offset2 = 0;
            
            try {
                stream.skip(opLoc);
                int op1 = stream.readUnsignedByte();
                stream.skip(1);
                int l1 = stream.readUnsignedShortRevers();
                stream.skip(l1 - 4);

                // The count is evaluated while the stream sits at the start of the first string
                // child, so the loop can read headers in step with offset2.
                int arg_count = ((Double)jumpTable(op1, data, (int)opLoc)).intValue();
                
                for (int i = 0; i < arg_count; i++) {
                    // The stream already sits at this child's header because the previous
                    // iteration skipped to the end of the preceding child.
                    int op2 = stream.readUnsignedByte();
                    stream.skip(1);
                    // The child is evaluated before its length is read. The order does not affect
                    // positions because jumpTable reads the array, not this stream. A null child
                    // is appended as the text null.
                    String arg = (String)jumpTable(op2, data, (int)(opLoc + l1 + offset2));
                    int l2 = stream.readUnsignedShortRevers();
                    stream.skip(l2 - 4);
                    // With string children of lengths 10 and 14, the second starts 10 bytes after
                    // the first and offset2 ends at 24.
                    offset2 += l2;
                    builder.append(arg);
                }
                stream.close();
            } catch (IOException e) {
            }
            return builder.toString();
        }

        /**
         * Formats a number from three children: the number, a decimal count and a boolean fixed
         * flag. The decimal count is made non-negative and truncated, so -2.7 becomes 2, and
         * renderDouble caps it at 9.
         */
        private String /*opcode_numtostr*/ handleOpcodeNumtostr(byte[] data, int offset)
        {
            SuperDataInputStream stream = new SuperDataInputStream(new ByteArrayInputStream(data));
            int l2 = 0, l3 = 0;
            int op1 = 0, op2 = 0, op3 = 0;
            long opLoc1 = offset + 4;
            try {
                stream.skip(opLoc1);
                op1 = stream.readUnsignedByte();
                stream.skip(1);
                l2 = stream.readUnsignedShortRevers();
                stream.skip(l2 - 4);
                op2 = stream.readUnsignedByte();
                stream.skip(1);
                l3 = stream.readUnsignedShortRevers();
                stream.skip(l3 - 4);
                op3 = stream.readUnsignedByte();
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Double number = (Double)jumpTable(op1, data, (int)opLoc1);
            Double decimals = (Double)jumpTable(op2, data, (int)(opLoc1 + l2));
            boolean fixed_decimals = (Boolean)jumpTable(op3, data, (int)(opLoc1 + l2 + l3));
            return renderDouble(number, (int)(decimals < 0 ? decimals * -1 : decimals), fixed_decimals);
        }

        /**
         * Multiplies the weight by a units-per-kilogram factor and formats the product. A factor
         * within 0.00001 of 2.2 selects pounds and ounces; any other factor gives a number with up
         * to three decimals followed by kg. Traced: weight 1 with factor 2.2 gives 2.2, which is 2
         * pounds and floor(0.2 * 16 + 0.5) = 3 ounces, written 2lb, 3 oz.
         */
        private String /*opcode_weighttostr*/ handleOpcodeWeighttostr(byte[] data, int offset)
        {
            StringBuilder builder = new StringBuilder();

            Double[] args = get2NumericArgs(data, offset);
            double weight, units_per_kilo;
            weight = args[0];
            units_per_kilo = args[1];
            weight *= units_per_kilo;
            if (weight < 0) {
                weight *= -1; // ugly kludge
            }
            
            // Only a factor of about 2.2 produces pounds. Any other factor, including 1, gives a
            // decimal figure such as 1.235kg for 1.23456.
            if (Math.abs(units_per_kilo - 2.2) < 0.00001) {
                // This funky code rounds to the nearest ounce.
                double pounds;
                double ounces;

                pounds = Math.floor(weight);

                double fractional_part_of_pound = weight - pounds;
                ounces = Math.floor(fractional_part_of_pound * 16 + 0.5);
                // Rounding can reach 16 ounces: 2.98 pounds gives floor(15.68 + 0.5) = 16, which
                // is carried into the pounds to print 3lb.
                if (Math.abs(ounces - 16.0) < 0.00001) {
                    pounds++;
                    ounces = 0;
                }
                // A whole number of pounds omits the ounces part, as in 3lb.
                if (Math.abs(ounces) < 0.00001) {
                    builder.append((int) pounds);
                    builder.append("lb");
                } else {
                    builder.append((int) pounds);
                    builder.append("lb, ");
                    builder.append((int) ounces);
                    builder.append(" oz");
                }
            }
            else {
                // Kilograms are simple: use three digits after decimal point.
                builder.append(renderDouble(weight, 3, false));
                builder.append("kg");
            }
            return builder.toString();
        }

        /**
         * Divides units by a factor and formats the quotient in one of three ways chosen by the
         * factor. Within 0.00001 of 2.54, it prints whole units plus the nearest eighth. Within
         * 0.00001 of 100, it prints up to two decimals with an m suffix. Otherwise it prints up to
         * one decimal with a cm suffix. Negative quotients are shown by magnitude.
         */
        private String /*opcode_heighttostr*/ handleOpcodeHeighttostr(byte[] data, int offset)
        {
            StringBuilder builder = new StringBuilder();

            Double[] args = get2NumericArgs(data, offset);
            double units, units_per_meter;
            units = args[0];
            units_per_meter = args[1];

            // Traced: units 175 with factor 2.54 gives about 68.898, while with factor 100 it
            // gives 1.75, formatted as 1.75m.
            double meters = units / units_per_meter;
            if (meters < 0) {
                meters *= -1; // ugly kludge
            }
            
            // The tests compare the factor itself, not the quotient, so a factor of 2.54 selects
            // the eighths format for every input.
            if (Math.abs(units_per_meter - 2.54) < 0.00001) {
                // Prepare height with inches and 1/8th digits.
                double whole_inches;
                int number_of_eighths;
                String[] s_eighth_plus = { "",
                    " 1/8",
                    " 1/4",
                    " 3/8",
                    " 1/2",
                    " 5/8",
                    " 3/4",
                    " 7/8" };

                whole_inches = Math.floor(meters);
                // The fraction is rounded to eighths, halves going up: 0.898 * 8 = 7.18, plus 0.5
                // floors to 7, so 68.898 is written 68 7/8.
                number_of_eighths =
                        (int) Math.floor((meters - Math.floor(meters)) * (8.0) + 0.5);
                // A fraction of 15/16 or more rounds to eight eighths, which is carried into the
                // whole part so the table index stays within 0 to 7.
                if (number_of_eighths == 8) {
                    whole_inches += 1;
                    number_of_eighths = 0;
                }
                builder.append((int) whole_inches);
                // Index 0 maps to an empty suffix, so an exact whole value prints as the number
                // alone.
                builder.append(s_eighth_plus[number_of_eighths]);
            }
            else if (Math.abs(units_per_meter - 100.0) < 0.00001) {
                // Prepare height in meters with convenient digits.
                builder.append(renderDouble(meters, 2, false));
                builder.append("m");
            }
            else {
                // Prepare height in centimeters with convenient digits.
                builder.append(renderDouble(meters, 1, false));
                builder.append("cm");
            }
            return builder.toString();        
        }

        /**
         * Wraps a string child in an HTML span coloured by a numeric child. The number is
         * truncated to int, and its low 24 bits are written as six lowercase hex digits: 255 gives
         * 0000ff and 16711680 gives ff0000.
         */
        private String /*opcode_color*/ handleOpcodeColor(byte[] data, int offset)
        {
            SuperDataInputStream stream = new SuperDataInputStream(new ByteArrayInputStream(data));
            int l1 = 0;
            int op1 = 0, op2 = 0;
            long phraseStart = offset + 4;
            
            try {
                stream.skip(phraseStart);
                op1 = stream.readUnsignedByte();
                stream.skip(1);
                l1 = stream.readUnsignedShortRevers();
                stream.skip(l1 - 4);
                op2 = stream.readUnsignedByte();
                stream.close();
            } catch (IOException e) {
            }
            
            Double color = (Double)jumpTable(op1, data, (int)phraseStart);
            String text = (String)jumpTable(op2, data, (int)(phraseStart + l1));
            
            String style = Integer.toHexString(color.intValue() & 0xffffff);
            // toHexString drops leading zeros, so the loop pads on the left up to six digits.
            for (int i = style.length(); i < 6; i++) {
                style = "0" + style;
            }
            
            return "<span style = \"color:#" + style + "\">" + text + "</span>";
        }

        /**
         * Turns a day number, counted from 1 January 1904 as in handleOpcodeDate, into text. The
         * first child is the day number. The second is a boolean choosing between the long pattern
         * (year, full month name and day, in the default locale) and the short two-digit
         * year.month.day pattern.
         */
        private String /*opcode_datetostr*/ handleOpcodeDatetostr(byte[] data, int offset)
        {
            int opCode1 = 0, opCode2 = 0, length1 =0, phraseOffset = 0, phraseStart = 0;

            phraseStart = offset + 4;
            opCode1 = data[phraseStart] & 0xff;
            length1 = ((data[offset + 7] & 0xff) << 8) | (data[offset + 6] & 0xff);
            phraseOffset = phraseStart + length1;

            Double l2;
            l2 = (Double)jumpTable(opCode1, data, phraseStart);
            phraseStart = phraseOffset;
            
            opCode2 = data[phraseStart] & 0xff;
            Boolean longFormat = (Boolean)jumpTable(opCode2, data, phraseStart);
            
            Date date = new Date(4, 0, 1);
            // setDate rolls over past the end of the month, so day number 0 is 1 January 1904 and
            // day number 31 is 1 February 1904, shown in short form as 04.02.01. intValue drops
            // any fraction of the day number.
            date.setDate(l2.intValue() + 1);
            SimpleDateFormat dateFormat = null;
            
            // MMMMM asks SimpleDateFormat for the full month name, so in English the long form
            // reads like 1904 February 1.
            if (longFormat) {
                dateFormat = new SimpleDateFormat("yyyy MMMMM d");
            } else {
                 dateFormat = new SimpleDateFormat("yy.MM.dd");
            }
            return dateFormat.format(date);
        }

        /**
         * Formats a count of seconds since midnight as 12-hour clock time. setSeconds adds the
         * seconds to midnight of the 1904 base date and rolls them over into minutes and hours, so
         * 45000 seconds is 12:30 PM in an English locale. Only the time part is formatted, so
         * counts beyond one day wrap around.
         */
        private String /*opcode_timetostr*/ handleOpcodeTimetostr(byte[] data, int offset)
        {
            int op1 = 0;
            int phraseStart = offset + 4;
            op1 = data[phraseStart] & 0xff;
            
            double l1;
            
            l1 = (Double)jumpTable(op1, data, phraseStart);
            Date myDate = new Date(4, 0, 1);
            myDate.setSeconds((int)l1);
            Date date = myDate;
            
            long time = date.getTime();

            // Only the hour, the minutes and the AM/PM marker are shown; the base date's day never
            // appears.
            SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a");
            return dateFormat.format(time);
        }

        /**
         * Describes the span between two day numbers as years, months and days, or returns an
         * empty string when the first is not earlier than the second. The difference is laid onto
         * the 1904 base date with setDate. The resulting year offset, zero-based month and day of
         * month are then read back as the three counts.
         */
        private String /*opcode_datestoagestr*/ handleOpcodeDatestoagestr(byte[] data, int offset)
        {
            Double[] args = get2NumericArgs(data, offset);
            double days1, days2;
            days1 = args[0];
            days2 = args[1];

            // Equal day numbers give the empty string, not 0 days.
            if (days1 >= days2) {
                return "";
            }

            double days = days2 - days1;

            Date myDate = new Date(4,0,1);

            // The difference is used directly as the day of the month. A span of 1 therefore lands
            // on 1 January and reads as 1 day, and a span of 400 lands on 3 February 1905, giving
            // 1 year, 1 month, 3 days. The int cast drops fractions.
            myDate.setDate((int) days);
            Date date = myDate;
            // getYear counts from 1900, so subtracting 4 gives the whole years past 1904.
            int number_of_years = date.getYear() - 4;
            int number_of_months = date.getMonth();
            int number_of_days = date.getDate();
            StringBuilder builder = new StringBuilder();

            // Each part appears only when positive and gets a plural s when above 1, and parts are
            // joined by a comma and a space. The day of the month is at least 1, so the day part
            // is always present.
            if (number_of_years > 0) {
                builder.append(number_of_years + " year");
                if (number_of_years > 1) {
                    builder.append('s');
                }
            }
            if (number_of_months > 0) {
                if (number_of_years > 0) {
                    builder.append(", ");
                }
                builder.append(number_of_months + " month");
                if (number_of_months > 1) {
                    builder.append('s');
                }
            }
            if (number_of_days > 0) {
                if (number_of_years > 0 || number_of_months > 0) {
                    builder.append(", ");
                }
                builder.append(number_of_days + " day");
                if (number_of_days > 1) {
                    builder.append('s');
                }
            }
            return builder.toString();
        }

        /**
         * Builds an HTML anchor whose target is the first string child and whose text is the
         * second, both inserted as they are.
         */
        private String /*opcode_link*/ handleOpcodeLink(byte[] data, int offset)
        {
            String[] args = get2StringArgs(data, offset);
            return "<a href=\"" + args[0] + "\">" + args[1] + "</a>";    
        }
        
        /**
         * Single-operand helper: the operand is the first child, right after the header.
         */
        private Double get1NumericArg(byte[] data, int offset)
        {
            int phraseStart, opCode1;
            phraseStart = offset + 4;
            opCode1 = data[phraseStart] & 0xff;
            return (Double)jumpTable(opCode1, data, phraseStart);        
        }

        /**
         * Two-operand helper shared by the arithmetic, comparison and formatting opcodes. The
         * first child's 16-bit length, read from its header bytes 2 and 3 with the low byte first,
         * locates the second child. Both children are evaluated, first then second, with no early
         * exit. For example, a node at offset 10 whose first child has length 12 puts the children
         * at 14 and 26.
         */
        private Double[] get2NumericArgs(byte[] data, int offset)
        {
            int opCode1, opCode2, length1, phraseOffset, phraseStart;
            phraseStart = offset + 4;
            opCode1 = data[phraseStart] & 0xff;
            length1 = ((data[offset + 7] & 0xff) << 8) | (data[offset + 6] & 0xff);
            phraseOffset = phraseStart + length1;
            opCode2 = data[phraseOffset] & 0xff;
            
            Double[] result = {(Double)jumpTable(opCode1, data, phraseStart), (Double)jumpTable(opCode2, data, phraseOffset)};
            return result;
        }

        /**
         * String version of get2NumericArgs, using the same child layout.
         */
        private String[] get2StringArgs(byte[] data, int offset)
        {
            int opCode1, opCode2, phraseOffset, length1, phraseStart;
            phraseStart = offset + 4;
            opCode1 = data[phraseStart] & 0xff;
            length1 = ((data[offset + 7] & 0xff) << 8) | (data[offset + 6] & 0xff);
            phraseOffset = phraseStart + length1;
            opCode2 = data[phraseOffset] & 0xff;
            
            String[] result = {(String)jumpTable(opCode1, data, phraseStart), (String)jumpTable(opCode2, data, phraseOffset)};
            return result;
        }

        /**
         * Boolean version of get2NumericArgs. Unlike handleOpcodeAnd and handleOpcodeOr, it always
         * evaluates both children.
         */
        private Boolean[] get2BooleanArgs(byte[] data, int offset)
        {
            int opCode1, opCode2, length1, phraseOffset, phraseStart;
            phraseStart = offset + 4;
            opCode1 = data[phraseStart] & 0xff;
            length1 = ((data[offset + 7] & 0xff) << 8) | (data[offset + 6] & 0xff);
            phraseOffset = phraseStart + length1;
            opCode2 = data[phraseOffset] & 0xff;
            
            Boolean[] result = {(Boolean)jumpTable(opCode1, data, phraseStart), (Boolean)jumpTable(opCode2, data, phraseOffset)};
            return result;
        }
        
        /**
         * Formats with a DecimalFormat built for the default locale, so grouping separators and
         * the decimal mark follow that locale. Rounding follows DecimalFormat's default,
         * half-even. In an English locale, 1234.5678 with 2 decimals gives 1,234.57.
         */
        private String renderDouble(double number, int decimals, boolean fixed_decimals)
        {        
            if (decimals > 9) {
                decimals = 9;
            }
            DecimalFormat format = new DecimalFormat();
            // When not fixed, only the maximum is set, so 3.10 with 2 decimals prints as 3.1. The
            // fixed case also sets the minimum, padding 3.0 to 3.00.
            if (!fixed_decimals) {
                format.setMaximumFractionDigits(decimals);
            } else {
                format.setMaximumFractionDigits(decimals);
                format.setMinimumFractionDigits(decimals);
            }
            return format.format(number);
        }        
        
        /**
         * Result for any opcode without a case. Callers cast this null without error and fail only
         * when they unbox or dereference it.
         */
        private Object /*opcode_undefined*/ handleOpcodeUndefined(byte[] data, int offset)
        {
            return null;
        }
    }

    /**
     * Runs the program stored under fid with params as its outer frame and returns its string
     * result. If the id yields null or empty data, or the root opcode is numeric, boolean or
     * unknown, the program is not evaluated and the fixed error message is returned instead.
     */
    public static String runCalculatorProgram(int fid, CalculatorParams params)
    {
        // This message is returned unchanged whenever the program is missing or not of the string
        // class.
        String result = "An error occurred in the calculator.";
        byte[] functionData = FunctionDocument.getDataForId(fid);
        
        if ((functionData != null) && (functionData.length > 0)) {
            // The root node starts at offset 0, so the program's first byte is the opcode to
            // classify and dispatch.
            int gCalculatorDataIndex = functionData[0] & 0xff;
            // A fresh evaluator is built for each run, so no frame stack is shared between runs.
            CalculatorFunctions functions = new CalculatorFunctions(params);
            
            // Only the string class is evaluated; the default case leaves the error message in
            // place.
            switch (CalculatorFunctions.opcodeToClass(gCalculatorDataIndex)) {
                case OpcodeClassString:
                    result = (String)functions.jumpTable(gCalculatorDataIndex, functionData, 0);
                    break;
                default:
            }
        }  
        return result;
    }
}
